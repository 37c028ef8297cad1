/* Stand-in for haibison's android-lockpattern LockPatternUtils (not served): pattern hashing and random patterns. */
package haibison.android.lockpattern.widget;

import haibison.android.lockpattern.widget.LockPatternView.Cell;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LockPatternUtils {

    private LockPatternUtils() {
    }

    /** SHA-1 of the cell indexes (row * 3 + column, one byte each), as lowercase hex. */
    public static String patternToSha1(List<Cell> pattern) {
        byte[] bytes = new byte[pattern.size()];
        for (int i = 0; i < bytes.length; i++) {
            Cell cell = pattern.get(i);
            bytes[i] = (byte) (cell.getRow() * LockPatternView.SIZE + cell.getColumn());
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(bytes);
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest)
                sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A random pattern of {@code size} distinct cells. */
    public static ArrayList<Cell> genCaptchaPattern(int size) {
        int count = LockPatternView.SIZE * LockPatternView.SIZE;
        if (size <= 0 || size > count)
            throw new IndexOutOfBoundsException("size must be in 1.." + count + ": " + size);
        List<Integer> indexes = new ArrayList<Integer>();
        for (int i = 0; i < count; i++)
            indexes.add(i);
        Collections.shuffle(indexes, new SecureRandom());
        ArrayList<Cell> pattern = new ArrayList<Cell>();
        for (int i = 0; i < size; i++) {
            int index = indexes.get(i);
            pattern.add(new Cell(index / LockPatternView.SIZE, index % LockPatternView.SIZE));
        }
        return pattern;
    }
}
