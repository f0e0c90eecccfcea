/*
 * Turns links into started activities: openUri maps a link host to a class in the app's package,
 * openUrl sends a URL to whichever app views it, and buildIntent picks the action for a scheme.
 */
package com.mivorio.dev455392.app1073054;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Opens links: the app's own pages, or another app by an intent. */
public class IntentLauncher {
    /**
     * Opens mivorio://(page class)/(asset page): the page, given the asset page in its
     * NAVIGATION_PAGE extra. False when the app has no such page.
     */
    static boolean openUri(Context context, Uri uri) {
        try {
            // The host is a simple class name joined to the package name with a dot; an unknown
            // name throws ClassNotFoundException, which is reported as false.
            Intent intent = new Intent(context, Class.forName(context.getPackageName() + "." + uri.getHost()));
            if (uri.getPath() != null) {
                intent.putExtra("com.mivorio.dev455392.app1073054.NAVIGATION_PAGE", uri.getPath());
            }
            context.startActivity(intent);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** Opens the URL in the app that views it; throws ActivityNotFoundException when there is none. */
    static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    static Intent buildIntent(Uri uri, String scheme) {
        // sms and smsto links get ACTION_SENDTO, the action for composing a message, while any
        // other scheme, including null, gets ACTION_VIEW.
        return new Intent("sms".equals(scheme) || "smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }
}
