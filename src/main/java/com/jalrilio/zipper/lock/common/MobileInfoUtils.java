/*
 * Finds, for the device's manufacturer, a vendor settings screen where this app can be allowed to
 * auto start or run in the background, and can open it; it also supplies matching dialog text.
 * isAdvance builds explicit intents for each recognised manufacturer, checks each one with
 * isIntentExist and, when start is true, launches the ones found through startActivity. Its
 * integer result is passed to getTitle and getMessage to choose the title and message.
 * Manufacturer names are matched case-insensitively against Build.MANUFACTURER.
 */
package com.jalrilio.zipper.lock.common;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class MobileInfoUtils {

    private static String getMobileType() {
        return Build.MANUFACTURER;
    }


    /**
     * True only for a non-null intent that some installed activity resolves; checking first avoids
     * launching a component that this device lacks.
     */
    public static boolean isIntentExist(Context c, Intent intent) {
        return intent != null && c.getPackageManager().resolveActivity(intent, 0) != null;
    }


    /**
     * Returns false instead of throwing when the launch fails, for example when the target
     * activity is missing or not exported.
     */
    public static boolean startActivity(Context c, Intent intent) {
        try {
            c.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean startActivity(Activity c, Intent intent, int requestCode) {
        try {
            c.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns -1 when the manufacturer matches no branch, 0 when none of its screens resolves, and
     * otherwise a positive code; in branches with several candidates, the highest-numbered screen
     * found decides the code. With start true, every screen found is launched in turn, so more
     * than one may open.
     */
    public static int isAdvance(Activity activity, boolean start) {
        Intent intent1 = new Intent();
        if (getMobileType().equalsIgnoreCase("HUAWEI")) {
            ComponentName componentName1 = new ComponentName("com.huawei.systemmanager",
                    "com.huawei.systemmanager.optimize.process.ProtectActivity");

            // NEW_TASK lets another app's activity start in its own task.
            intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent1.setComponent(componentName1);
            boolean isExist1 = isIntentExist(activity, intent1);


            // unflattenFromString reads "package/.Class", where a leading dot names a class inside
            // that package.
            ComponentName componentName2 = ComponentName.unflattenFromString("com.huawei.systemmanager/.startupmgr.ui.StartupNormalAppListActivity");

            Intent intent2 = new Intent();
            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent2.setComponent(componentName2);
            boolean isExist2 = isIntentExist(activity, intent2);

            if (isExist1) {
                if (start) {
                    startActivity(activity, intent1, 1);
                }
            }
            // If both screens exist and start is true, both are launched, and 2 is returned
            // because this second check decides the result.
            if (isExist2) {

                if (start) {
                    startActivity(activity, intent2);
                }
                return 2;
            }
            return isExist1 ? 1 : 0;

        } else if (getMobileType().equalsIgnoreCase("Xiaomi")) {

            ComponentName componentName = new ComponentName("com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity");

            intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent1.setComponent(componentName);
            boolean isExist1 = isIntentExist(activity, intent1);


            if (isExist1) {
                if (start) {
                    startActivity(activity, intent1);
                }
                return 1;
            }
            return 0;



        } else if (getMobileType().equalsIgnoreCase("Letv")) {

            intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // This branch matches by intent action instead of an explicit component, so any
            // activity declaring that action resolves.
            intent1.setAction("com.letv.android.permissionautoboot");

            boolean isExist1 = isIntentExist(activity, intent1);

            if (isExist1) {
                if (start) {
                    startActivity(activity, intent1);
                }
                return 1;
            }
            return 0;

        } else if (getMobileType().equalsIgnoreCase("samsung")) {

            ComponentName componentName1 = new ComponentName("com.samsung.android.sm_cn",
                    "com.samsung.android.sm.ui.ram.AutoRunActivity ");

            intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent1.setComponent(componentName1);
            boolean isExist1 = isIntentExist(activity, intent1);


            ComponentName componentName2 = ComponentName.unflattenFromString("com.samsung.android.sm/.ui.ram.RamActivity");

            Intent intent2 = new Intent();
            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent2.setComponent(componentName2);
            boolean isExist2 = isIntentExist(activity, intent2);

            ComponentName componentName3 = ComponentName.unflattenFromString("com.samsung.android.sm /.app.dashboard.SmartManagerDashBoardActivity ");

            Intent intent3 = new Intent();
            intent3.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent3.setComponent(componentName3);
            boolean isExist3 = isIntentExist(activity, intent3);

            // Each screen found is launched on its own; the code then reports the highest found: 3
            // if the third resolves, else 2, else 1 or 0.
            if (isExist1) {
                if (start) {
                    startActivity(activity, intent1);
                }
            }
            if (isExist2) {

                if (start) {
                    startActivity(activity, intent2);
                }
            }
            if (isExist3) {
                if (start) {
                    startActivity(activity, intent3);
                }
                return 3;
            }
            if (isExist2) {
                return 2;
            }
            return isExist1 ? 1 : 0;

        } else if (getMobileType().equalsIgnoreCase("vivo")) {

            ComponentName componentName = ComponentName.unflattenFromString("com.iqoo.secure/.safeguard.PurviewTabActivity");

            Intent intent2 = new Intent();
            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent2.setComponent(componentName);
            boolean isExist2 = isIntentExist(activity, intent2);

            if (isExist2) {

                if (start) {
                    startActivity(activity, intent2);
                }
                return 1;
            }
            return 0;


        } else if (getMobileType().equalsIgnoreCase("Meizu")) {
            // start1 and start2 only mirror whether each screen exists, so the result is 1 if
            // either exists, whatever start is.
            boolean start1 = false, start2 = false;
            ComponentName componentName1 = ComponentName.unflattenFromString("com.meizu.safe/.permission.PermissionMainActivity");

            intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent1.setComponent(componentName1);
            boolean isExist1 = isIntentExist(activity, intent1);


            ComponentName componentName2 = ComponentName.unflattenFromString("com.meizu.safe/.permission.SmartBGActivity");

            Intent intent2 = new Intent();
            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent2.setComponent(componentName2);
            boolean isExist2 = isIntentExist(activity, intent2);

            if (isExist1) {
                start1 = true;
                if (start) {
                    startActivity(activity, intent1);
                }
            } else {
                start1 = false;
            }

            if (isExist2) {
                start2 = true;
                if (start) {
                    startActivity(activity, intent2);
                }
            } else {
                start2 = false;
            }
            if (start1 || start2) {
                return 1;
            }
            return 0;
        } else if (getMobileType().equalsIgnoreCase("OPPO")) {
            ComponentName componentName = ComponentName.unflattenFromString("com.oppo.safe/.permission.startup.StartupAppListActivity");

            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(componentName);
            boolean isExist = isIntentExist(activity, intent);

            if (isExist) {

                if (start) {
                    startActivity(activity, intent);
                }
                return 1;
            }
            return 0;

        } else if (getMobileType().equalsIgnoreCase("ulong")) {


            ComponentName componentName2 = new ComponentName("com.yulong.android.coolsafe",
                    ".ui.activity.autorun.AutoRunListActivity");


            intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent1.setComponent(componentName2);
            boolean isExist1 = isIntentExist(activity, intent1);
            if (isExist1) {
                if (start) {
                    startActivity(activity, intent1);
                }
                return 1;
            }
            return 0;

        }

        return -1;
    }

    /**
     * Picks the title from an isAdvance result. 0 gives the generic text on every device. The
     * first branch's manufacturer gets one title for 1 and another for any other value. The second
     * branch's manufacturer always gets the auto start title. Everything else, including -1, gets
     * the generic title.
     */
    public static String getTitle(int type) {


        if (type == 0) {
            return "Enable app to run in backgound";
        }
        String mobileType = getMobileType();



        if (mobileType.equalsIgnoreCase("HUAWEI")) {
            if (type == 1) {
                return "Enable App in Protected Apps";
            }
            return "Activate Protected Apps & Auto Start";
        } else if (mobileType.equalsIgnoreCase("Xiaomi")) {

            return "Activate Auto Start";
        }

        return "Enable App to run in backgound";

    }

    /**
     * Same selection as getTitle, except that the auto start message is shared by the
     * manufacturers of isAdvance's second and seventh branches.
     */
    public static String getMessage(int type) {

        if (type == 0) {
            return "System may kill Lock Screen App," +
                    "Please allow this app to run in background to secure your device from Snoopers,Ignore if already enabled";
        }
        String mobileType = getMobileType();

        if (mobileType.equalsIgnoreCase("HUAWEI")) {
            if (type == 1) {
                return "Lock screen requires to be enabled in 'Protected Apps' to function properly";
            }
            return " Lock screen requires to be enabled in 'Protected Apps'  &" +
                    " Allow app to 'Auto start' to function properly";

        } else if (mobileType.equalsIgnoreCase("Xiaomi") || mobileType.equalsIgnoreCase("OPPO"))
            return "System may kill Lock Screen App,Please allow this auto start app to run in" +
                    " background to secure your device from Snoopers";

        return "System may kill Lock Screen App," +
                "Please allow this app to run in background to secure your device from Snoopers,Ignore if already enabled";

    }

}
