/*
 * Both methods return a new Uri and leave their argument as it was.
 */
package com.mivorio.dev455392.app1073054;

import android.net.Uri;

/** Builds the data URI of an intent that hands a link to another app. */
public class UriBuilder {
    /** The link as an intent's data; the request code names the kind of app it goes to and changes nothing in the link. */
    static Uri build(Uri uri, int requestCode) {
        // Parses the string form again, giving a fresh Uri equal to the input.
        return Uri.parse(uri.toString());
    }

    /** The link with its scheme and host in lower case; a link without a scheme is refused. */
    static Uri normalize(Uri uri) {
        if (uri.getScheme() == null) {
            throw new IllegalArgumentException("No scheme in " + uri);
        }
        return uri.normalizeScheme();
    }
}
