/*
 * Concrete secure screen whose behaviour comes entirely from PSecureActivity.
 */
package com.jalrilio.photo.zipper.lockscreen;

import com.jalrilio.zipper.lock.PSecureActivity;

public class SecureActivity extends PSecureActivity {

}
