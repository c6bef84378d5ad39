/*
 * Only scheme and host are compared, exactly; path and query go unchecked, and uri must not be
 * null.
 */
package com.eltatro.one.util;

import android.net.Uri;

public class UriUtils {
    /**
     * True for an https link to the app link host, the link that the status tab's QR code encodes.
     */
    public static boolean isValidAppLinkUri(Uri uri) {
        return "https".equals(uri.getScheme()) && "joinzt.com".equals(uri.getHost());
    }
}
