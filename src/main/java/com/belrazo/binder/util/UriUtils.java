/*
 * Turns a String or URL into an Android Uri, passing null through unchanged.
 */
package com.belrazo.binder.util;

import android.net.Uri;

import java.net.URL;

public class UriUtils {

    public static Uri parseUri(String url) {
    	return url == null ? null : Uri.parse(url);
    }
    
    public static Uri parseUri(URL url) {
    	return url == null ? null : Uri.parse(url.toString());
    }
}
