/*
 * Resolves a color attribute against the app's own manifest theme rather than the caller's current
 * theme.
 */
package com.renravo.sweetsleep.helper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;

/**
 * Helper Class For Resource
 */
public class ResourceHelper {
    public static int getThemeColor(Context mContext, int attributeColor, int defaultColor) {
        int themeColor = 0;

        String packageName = mContext.getPackageName();
        try {
            // A fresh context for the same package gets the application theme applied to it, so
            // the attribute resolves against the manifest theme alone.
            Context packageContext = mContext.createPackageContext(packageName, 0);
            ApplicationInfo applicationInfo = mContext.getPackageManager().getApplicationInfo(packageName, 0);
            packageContext.setTheme(applicationInfo.theme);
            Resources.Theme mTheme = packageContext.getTheme();
            TypedArray ta = mTheme.obtainStyledAttributes(new int[] {attributeColor});
            // An attribute the theme does not define yields defaultColor.
            themeColor = ta.getColor(0, defaultColor);
            ta.recycle();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // If the package lookup fails, the result is 0 instead of defaultColor.
        return themeColor;
    }
}
