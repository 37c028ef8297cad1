/*
 * Static helpers that look up resource ids by name in the app's own package and draw a random
 * selection from a fixed set of action keys.
 */
package com.jalrilio.lockscreen.action;

import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public class Utils {

    /**
     * Returns the drawable id for the name. It returns 0 when no such resource exists or when the
     * lookup throws.
     */
    public static int getImageResourceId(String imageString, Context context) {
        int sourceId = 0;
        try {
            sourceId = context.getResources().getIdentifier(imageString, "drawable",
                    context.getPackageName());

        } catch (Exception ex) {
            ex.printStackTrace();

        }
        return sourceId;
    }

    /**
     * Same lookup for view ids; 0 means not found.
     */
    public static int getResourceId(String imageString, Context context) {
        int sourceId = 0;
        try {
            sourceId = context.getResources().getIdentifier(imageString, "id", context.getPackageName());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return sourceId;
    }

    /**
     * Draws up to size distinct keys without replacement. Each pick takes a random index into the
     * shrinking copy and removes that entry, so with size 3 the bounds are 12, 11 and 10. A size
     * above 12 returns all 12 keys in shuffled order, zero or a negative size returns an empty
     * list, and any Throwable gives null.
     */
    public static List<String> getRandomizeActionsData(int size) {
        try {
            final String[] array = {"sand",
                    "saof",
                    "safpe",
                    "saot",
                    "sapt",
                    "spag",
                    "saso",
                    "sabv",
                    "sabh",
                    "saei",
                    "saop",
                    "samnp",
            };


            List<String> fixSizeList = Arrays.asList(array);
            // Arrays.asList is fixed-size, so a mutable copy is needed for remove.
            List<String> tempListStore = new ArrayList<>(fixSizeList);
            List<String> randomSelectedFromList = new ArrayList<>();
            Random rand; //instance of random class
            // ThreadLocalRandom is used from Lollipop up; earlier versions get a new Random.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                rand = ThreadLocalRandom.current();
            } else {
                rand = new Random();
            }


            for (int i = 0; i < size; i++) {
                if (!tempListStore.isEmpty()) {//check list is empty or not

                    int upperbond = tempListStore.size();

                    if (upperbond > 0) {
                        int random_method = rand.nextInt(upperbond);

                        randomSelectedFromList.add(tempListStore.get(random_method));
                        //remove used data/number from list
                        tempListStore.remove(random_method);
                    }
                }
            }

            return randomSelectedFromList;
        }catch (Throwable t) {
            return null;
        }
    }

}
