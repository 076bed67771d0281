/*
 * Turns text typed by a user into a loadable URL or a web search URL, and reads one query
 * parameter from a URL. normalizeUrl sorts the trimmed input into scheme-prefixed text, a bare
 * dotted number treated as an IP address, or search text, and prefixes or wraps it to match.
 * getQueryParam scans the part after the first "?" pair by pair.
 */
package cn.norvofen.bigcaption.utils;

import android.text.TextUtils;

import com.google.common.base.Splitter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlUtil {

    private static final String HTTP_PREFIX = "http://";
    private static final String HTTPS_PREFIX = "https://";
    private static final String FILE_PREFIX = "file://";

    public static String normalizeUrl(String inUrl) {
        if (inUrl == null) {
            return null;
        }
        String url = inUrl.trim();
        if (url.startsWith("www.")) {
            url = HTTP_PREFIX + url;
        } else if (url.startsWith("ftp.")) {
            url = "ftp://" + url;
        }

        boolean isIpAddress;
        boolean containsDot = url.contains(".");
        // 仅由数字和点组成时视为IP地址
        if (TextUtils.isDigitsOnly(url.replace(".", "")) && (url.replace(".", "").length() >= 4) && url.contains(".")) {
            isIpAddress = true;
        } else {
            isIpAddress = false;
        }

        boolean containsAbout = url.contains("about:");

        boolean containPrefix = url.startsWith("ftp://") || url.startsWith(HTTP_PREFIX) || url.startsWith(FILE_PREFIX) || url.startsWith(HTTPS_PREFIX) || isIpAddress;
        boolean isSearch = (url.contains(" ") || !containsDot) && !containsAbout;

        // handle ip address
        if (isIpAddress && (!url.startsWith(HTTP_PREFIX) || !url.startsWith(HTTPS_PREFIX))) {
            url = HTTP_PREFIX + url;
        }

        // The whole input is URL-encoded as UTF-8 and placed as the wd parameter of a search URL;
        // if encoding throws, the raw text is used.
        if (isSearch) {
            try {
                url = URLEncoder.encode(url, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            url = "http://www.baidu.com/s?wd=" + url + "&ie=UTF-8";
        } else if (!containPrefix) {
            url = HTTP_PREFIX + url;
        }
        return url;
    }

    /**
     * Returns "" for empty arguments, for a URL without "?", or for a key present without "=", and
     * null when a query exists but lacks the key; values come back without percent-decoding. For a
     * query "a=1&b", a gives "1", b gives "" and c gives null.
     */
    public static String getQueryParam(String url, String name) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(name))
            return "";
        if (url.indexOf("?") != -1) {
            String queryStr = url.substring(url.indexOf("?") + 1, url.length());
            for (String pair : Splitter.on("&").split(queryStr)) {
                int eq = pair.indexOf('=');
                String key = eq == -1 ? pair : pair.substring(0, eq);
                if (name.equals(key)) {
                    return eq == -1 ? "" : pair.substring(eq + 1);
                }
            }

            return null;
        }
        return "";

    }

}
