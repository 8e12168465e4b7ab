package com.belrazo.binder.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.StringTokenizer;

public class StringUtils {

    /**
     * <p>
     * Checks if a String is whitespace, empty ("") or null.
     * </p>
     *
     * <pre>
     * isEmpty(null)      = true
     * isEmpty("")        = true
     * isEmpty(" ")       = true
     * isEmpty("bob")     = false
     * isEmpty("  bob  ") = false
     * </pre>
     *
     * @param str the String to check, may be null
     * @return <code>true</code> if the String is null, empty or whitespace
     */
    public static boolean isEmpty(String str) {
        if (str == null) {
            return true;
        }
        // Whitespace-only counts as empty, unlike TextUtils.isEmpty, which only checks null or
        // zero length.
        return str.trim().length() == 0;
    }

    /**
     * <p>
     * Checks if a String is not empty (""), not null and not whitespace only.
     * </p>
     *
     * <pre>
     * isNotEmpty(null)      = false
     * isNotEmpty("")        = false
     * isNotEmpty(" ")       = false
     * isNotEmpty("bob")     = true
     * isNotEmpty("  bob  ") = true
     * </pre>
     *
     * @param str the String to check, may be null
     * @return <code>true</code> if the String is not empty and not null and not whitespace
     */
    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * <p>Convert a null or whitespace-only String into an empty String.</p>
     *
     * @param str
     * @return
     */
    public static String nullToEmpty(String str) {
        // Whitespace-only input also becomes ""; any other string comes back untrimmed.
        if (isEmpty(str)) {
            return "";
        }
        return str;
    }

    public static boolean equals(CharSequence cs1, CharSequence cs2) {
        if (cs1 == null) {
            return cs2 == null;
        }
        // Uses cs1's own equals, so a String and a StringBuilder holding the same characters
        // compare unequal.
        return cs1.equals(cs2);
    }

    /**
     * Basically a {@link URLEncoder#encode(String, String)} that encodes spaces as "%20".
     *
     * @param text
     * @param encoding to use when encoding text. Defaults to using "utf-8".
     * @return text for use in a url
     */
    public static String encodeUrl(String text, String encoding) throws UnsupportedEncodingException {
        try {
            if (!isEmpty(text)) {
                if (isEmpty(encoding)) {
                    encoding = "utf-8";
                }

                // URLEncoder turns spaces into "+"; a literal plus was already encoded as %2B, so
                // only spaces change. "a b" becomes "a%20b".
                return URLEncoder.encode(text, encoding).replaceAll("\\+", "%20");
            }
        } catch (UnsupportedEncodingException uee) {
            throw uee;
        }

        return text;
    }

    public static float parseFloat(String floatStr) {
        return StringUtils.parseFloatOr(floatStr, 0);
    }

    public static float parseFloatOr(String floatStr, float defaultValue) {
        float number = defaultValue;
        try {
            if (floatStr != null) {
                // Null or unparsable input yields the default, so "abc" gives defaultValue.
                number = Float.parseFloat(floatStr);
            }
        } catch (NumberFormatException nfe) {
            number = defaultValue;
        }

        return number;
    }

    /**
     * Get the scheme part of the specified URL
     *
     * @param url the URL
     * @return the scheme part of the specified URL
     */
    public static String getScheme(String url) {
        String strRet = null;
        if (!isEmpty(url)) {
            String[] arrString = url.split("://");
            if (arrString != null && arrString.length == 2) {
                strRet = arrString[0] + "://";
            }
        }

        return strRet;
    }

    /**
     * Strip the scheme part in the URL and return the remaining part
     *
     * @param url the URL
     * @return the part in the URL without the scheme part
     */
    public static String stripScheme(String url) {
        String strRet = null;
        if (isEmpty(url)) {
            strRet = null;
        } else {
            String scheme = StringUtils.getScheme(url);
            if (isNotEmpty(scheme)) {
                strRet = url.substring(scheme.length());
            } else {
                strRet = url;
            }
        }

        return strRet;
    }

    /**
     * Get the first label of the host name in the URL
     *
     * @param url the URL
     * @return the first label of the host name
     */
    public static String getHostFirstLabel(String url) {
        String strRet = null;
        if (!isEmpty(url)) {
            String[] arrString = url.split("://");
            if (arrString != null && arrString.length == 2) {
                String hostname = arrString[1];
                StringTokenizer strToken = new StringTokenizer(hostname, ".");
                if (strToken.hasMoreTokens()) {
                    strRet = strToken.nextToken();
                }
            }
        }

        return strRet;
    }

}
