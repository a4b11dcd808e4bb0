package net.mivorio.dev24266.app204666;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.URLUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Collection of reusable version-independent network utility functions.
 */

public final class NetworkUtils {
    /**
     * <p>
     * Turn a possibly relative URL given against the specified base URL or URI
     * into an absolute URL. If the url is already absolute, it is simply
     * returned unchanged.
     * </p>
     *
     * @param url
     *            The possibly relative URL that should be turned into an
     *            absolute URL.
     * @param baseUri
     *            The URI which is used to resolve the relative URL.
     * @return The absolute URL, or an empty string on calculation failures.
     */
    public static String resolveUrl(String url, String baseUri) {
        // The empty string is the result for a null url, an unparsable URI or an invalid resolved
        // URL.
        String resolvedUrl = "";

        boolean isAbsoluteUrl = false;
        if (url != null) {
            if (((url.length() > 4) && ("http:".equalsIgnoreCase(url
                    .substring(0, 5))))
                    || ((url.length() > 5) && ("https:".equalsIgnoreCase(url
                    .substring(0, 6))))
                    || ((url.length() > 4) && ("rtsp:".equalsIgnoreCase(url
                    .substring(0, 5))))) {
                isAbsoluteUrl = true;
            }

            if (isAbsoluteUrl) {
                resolvedUrl = url;
            } else {
                try {
                    // baseUri must be non-null. Only URISyntaxException is caught here.
                    URI parentUri = new URI(baseUri);
                    URI childUri = new URI(url);
                    URI resolvedUri = parentUri.resolve(childUri);
                    if (resolvedUri != null) {
                        resolvedUrl = resolvedUri.toString();
                        // A result URLUtil rejects also becomes empty, for example a relative base
                        // producing a result without a scheme.
                        if (URLUtil.isValidUrl(resolvedUrl) == false) {
                            resolvedUrl = "";
                        }
                    }
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                    resolvedUrl = "";
                }

            }
        }

        return (resolvedUrl);

    }

    /**
     * @param context
     * @return boolean - false unless on a non-roaming Wi-Fi or Ethernet network,
     *         otherwise whether the active network is connected
     */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        boolean isAllowedNetworkType = (info != null && !info.isRoaming() && (info
                .getType() == ConnectivityManager.TYPE_ETHERNET || info
                .getType() == ConnectivityManager.TYPE_WIFI));

        if (!isAllowedNetworkType)
            return false;
        NetworkInfo netInfo = getActiveNetworkInfo(context);
        return (netInfo != null) ? netInfo.isConnected() : false;
    }

    /**
     * @param fileUrl
     * @return boolean - true if a HEAD request answers with HTTP 200
     */
    public static boolean isUrlReachable(String fileUrl) {
        boolean exists = false;

        if ((fileUrl != null) && (fileUrl.length() > 0)) {
            try {
                // Parsing as a URI first rejects malformed strings before any connection is
                // opened.
                URI fileUri = new URI(fileUrl);
                URL url = fileUri.toURL();
                HttpURLConnection urlConnection = (HttpURLConnection) url
                        .openConnection();

                try {
                    // HEAD asks only for the status and headers, not the body. Any status other
                    // than 200, such as 204 or 404, yields false.
                    urlConnection.setRequestMethod("HEAD");
                    exists = urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK;
                } finally {
                    // Runs even when reading the response code throws.
                    urlConnection.disconnect();
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return (exists);
    }

    /**
     * @param context
     * @return boolean - whether the active network, of any type, is connected
     */
    public static boolean isConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is null when no network is active, and callers treat that as not connected. context
        // must be non-null.
        return cm.getActiveNetworkInfo();
    }
}
