/* Stand-in for haibison's android-lockpattern Encrypter (not served): the hook for encrypting patterns (the app never sets one). */
package haibison.android.lockpattern.utils;

import android.content.Context;

import haibison.android.lockpattern.widget.LockPatternView.Cell;

import java.util.List;

public interface Encrypter {

    char[] encrypt(Context context, List<Cell> pattern);

    List<Cell> decrypt(Context context, char[] encryptedPattern);
}
