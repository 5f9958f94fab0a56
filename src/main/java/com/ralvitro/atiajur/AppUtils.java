/*
 * Links a screen to its launcher entry by matching its class name against the package's launcher
 * activities, and uses that position to pick a label. Both methods query the package manager again
 * on every call.
 */
package com.ralvitro.atiajur;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * The app has one launcher entry per screen, each with its own label. The variant index is the
 * position of a screen among them, and the app name is that entry's label.
 */
public class AppUtils {

    /**
     * The position of the context's activity among the app's launcher entries, or -1 when it is
     * not one of them.
     */
    public static int getVariantIndex(Context context) {
        List<ResolveInfo> launchers = getLaunchers(context);
        for (int i = 0; i < launchers.size(); i++) {
            // Compares the runtime class name, so an activity that is not itself declared as a
            // launcher entry gives -1.
            if (launchers.get(i).activityInfo.name.equals(context.getClass().getName())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The label of the launcher entry at variantIndex; out of range gives the application label.
     */
    public static String getAppName(Context context, int variantIndex) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> launchers = getLaunchers(context);
        // Example: with two entries, index 1 gives the second entry's label, while -1 or 2 falls
        // back to the application label.
        if (variantIndex >= 0 && variantIndex < launchers.size()) {
            return launchers.get(variantIndex).loadLabel(packageManager).toString();
        }
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }

    private static List<ResolveInfo> getLaunchers(Context context) {
        // setPackage limits the query to this app's own launcher activities.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        return context.getPackageManager().queryIntentActivities(intent, 0);
    }
}
