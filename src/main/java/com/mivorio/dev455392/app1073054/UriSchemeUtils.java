/*
 * Stateless checks on a Uri or a text; each reads only the scheme or the string and never opens
 * the link.
 */
package com.mivorio.dev455392.app1073054;

import android.net.Uri;

/** Questions the web page asks of a link before it routes it. */
public class UriSchemeUtils {
    /** The app's own scheme: mivorio://(page class)/(asset page) opens one of the app's pages. */
    static boolean isCustomScheme(Uri uri) {
        return "mivorio".equals(uri.getScheme());
    }

    static String getDisplayUrl(Uri uri) {
        // Decodes percent escapes for display only, so "a%20b" shows as "a b"; the result is not
        // meant to be parsed again as a link.
        return Uri.decode(uri.toString());
    }

    /** A tel: link with only its number: the digits, '+', '*' and '#'. */
    static Uri getNumber(Uri uri) {
        // Keeps only dialable characters from the scheme-specific part: "tel:+1 (23) 45-6" becomes
        // "tel:+123456".
        String number = uri.getSchemeSpecificPart().replaceAll("[^0-9+*#]", "");
        return Uri.parse("tel:" + number);
    }

    /** True for a link that the WebView shows itself (its own pages and in-page content) rather than another app. */
    static boolean isBlocked(Uri uri) {
        String scheme = uri.getScheme();
        // A link with no scheme counts as blocked as well.
        return scheme == null || "file".equals(scheme) || "about".equals(scheme) || "data".equals(scheme) || "javascript".equals(scheme);
    }

    /** The text without control characters, for a toast. */
    static String sanitize(String text) {
        // Null gives an empty string, and \p{Cntrl} also removes newlines and tabs.
        return text == null ? "" : text.replaceAll("\\p{Cntrl}", "");
    }
}
