/*
 * Builds an ordered list of explicit intents for vendor background or auto-start screens, asks the
 * PackageManager which of them exists on this device, and reports or opens the first one that
 * resolves. intents() builds the list, find() picks the first entry that resolves, and both public
 * methods go through find(). Every call builds and resolves the list again, so no state is kept
 * and the answer follows what is installed at that moment.
 */
package cz.dordelia.android.library.background;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Finds and opens a vendor's background or auto-start manager, where the device has one.
 */
public final class BackgroundHelper {

    /**
     * Only static methods are offered, so no instance is ever made.
     */
    private BackgroundHelper() {}

    /**
     * Vendor screens, tried in this order. The label extra names this app on screens that take it.
     */
    private static Intent[] intents(Context context) {
        // Each row is {package, activity class}. The order decides the choice, because find()
        // stops at the first match: a device with both rows of the same package installed gets the
        // earlier screen.
        String[][] components = {
            { "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity" },
            { "com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity" },
            { "com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity" },
            { "com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity" },
            { "com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity" },
            { "com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity" },
            { "com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity" },
            { "com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity" },
            { "com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity" },
            { "com.asus.mobilemanager", "com.asus.mobilemanager.entry.FunctionActivity" },
            { "com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity" },
        };
        // Read once and shared by every intent, so app_name must exist as a string resource.
        String label = context.getString(R.string.app_name);
        Intent[] intents = new Intent[components.length];
        for (int i = 0; i < components.length; i++) {
            // NEW_TASK lets startPowerManager launch from a Context that is not an Activity. The
            // extras go to every screen, and screens that don't read them ignore them.
            intents[i] = new Intent()
                .setComponent(new ComponentName(components[i][0], components[i][1]))
                .putExtra("package_name", context.getPackageName())
                .putExtra("package_label", label)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intents;
    }

    /**
     * Returns the first listed intent that resolves, or null when none does.
     */
    private static Intent find(Context context) {
        PackageManager pm = context.getPackageManager();
        for (Intent intent : intents(context)) {
            // A null result means this package or class is not present, so the loop goes on to the
            // next row.
            if (pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                return intent;
            }
        }
        return null;
    }

    /**
     * True when at least one listed screen resolves on this device.
     */
    public static boolean hasPowerManager(Context context) {
        return find(context) != null;
    }

    /**
     * Returns false when no manager resolves or it cannot be started.
     */
    public static boolean startPowerManager(Context context) {
        // Resolving again here, rather than trusting an earlier hasPowerManager call, gives false
        // for a screen removed in between.
        Intent intent = find(context);
        if (intent == null) {
            return false;
        }
        // A screen can resolve and still refuse to start, for example when it is not exported. Any
        // exception becomes false, so callers only test the result.
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
