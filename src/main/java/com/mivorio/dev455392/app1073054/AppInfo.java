/*
 * Looks up the app's label and its top-level pages, which are listed by position in
 * R.array.activity_000_classes, and turns a page's index into a display title. getActivityId and
 * getActivityName read the same array, so an index from one is valid for the other while the array
 * is unchanged.
 */
package com.mivorio.dev455392.app1073054;

import android.content.Context;

/** The app's name and its top-level pages (R.array.activity_000_classes). */
public class AppInfo {
    /** The string id of the app's name, as the manifest gives it. */
    static int getAppNameRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * getString throws Resources.NotFoundException when nameRes is not a string id, for example 0
     * from an unlabelled manifest.
     */
    static String getAppName(Context context, int nameRes) {
        return context.getString(nameRes);
    }

    /** The index of a page in R.array.activity_000_classes, or -1 when it is not there. */
    static int getActivityId(Context context, String className) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        for (int i = 0; i < classNames.length; i++) {
            // The match is exact and case-sensitive; when a name appears twice, the first index
            // wins.
            if (classNames[i].equals(className)) {
                return i;
            }
        }
        return -1;
    }

    /** The title of the page at that index, R.string.(class)_activity_title. */
    static String getActivityName(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classNames.length) {
            return "";
        }
        // The simple name is the text after the last dot, so "a.b.PlayerPage" gives "PlayerPage".
        // A name with no dot stays whole, because lastIndexOf returns -1 and substring(0) is
        // taken.
        String simpleName = classNames[index].substring(classNames[index].lastIndexOf('.') + 1);
        int titleRes = context.getResources().getIdentifier(simpleName + "_activity_title", "string", context.getPackageName());
        // getIdentifier returns 0 when no such string exists, and the page then uses its bare
        // class name as its title.
        return titleRes == 0 ? simpleName : context.getString(titleRes);
    }
}
