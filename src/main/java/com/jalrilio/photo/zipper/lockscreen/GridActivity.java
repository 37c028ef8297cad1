/*
 * Concrete grid screen whose behaviour comes entirely from PGridActivity.
 */
package com.jalrilio.photo.zipper.lockscreen;

import com.jalrilio.zipper.lock.PGridActivity;

public class GridActivity extends PGridActivity {

}
