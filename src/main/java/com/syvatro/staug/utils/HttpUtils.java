package com.syvatro.staug.utils;

import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.net.HttpUrlConnectionFactory;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

@Singleton
public class HttpUtils
{
    @Inject
    HttpUrlConnectionFactory _httpFactory;

    @Inject
    public HttpUtils()
    {
    }

    /**
     * Check if a status code is considered successful.
     */
    public static boolean isHttpSuccessful(final int status)
    {
        return (status >= 200 && status < 300);
    }

    /**
     * Check if a status code is considered an error.
     */
    public static boolean isHttpError(final int status)
    {
        // Covers both client (4xx) and server (5xx) errors; 1xx and 3xx are neither success nor
        // error.
        return (status >= 400 && status < 600);
    }

    /**
     * Check if a server supports the range request.
     */
    public static boolean canSupportRange(final int status)
    {
        // Only 206 Partial Content shows the Range header was honoured; a 200 means the full body
        // was sent.
        return (status == 206);
    }

    /**
     * Creates and configures a HttpURLConnection with the specified parameters. The URL parameters are
     * expected to be only url params, NOT post params. The request method is defaulted to GET.
     * 
     * @param url
     *            the URL to create the connection to
     * @param urlParams
     *            the URL params, if any
     * @param range
     *            the range to read from the server
     * 
     * @return a configured http connection, null if connection could not be created
     */
    public HttpURLConnection createConnection(final String url,
                                              final List<NameValuePair> urlParams,
                                              final long range)
    {
        // definedRange is true, so a Range header is sent even when range is 0 ("bytes=0-").
        return createConnection(url, urlParams, null, null, null, "GET", range, true);
    }

    /**
     * Creates and configures a HttpURLConnection with the specified parameters. The URL parameters are expected
     * to be only url params, NOT post params. The request method is defaulted to GET.
     * 
     * @param url
     *            the URL to create the connection to
     * @param urlParams
     *            the URL params, if any
     * 
     * @return a configured http connection, null if connection could not be created
     */
    public HttpURLConnection createConnection(final String url,
                                              final List<NameValuePair> urlParams)
    {
        // The parameters are passed as POST params with a null url list; for GET they end up
        // appended to the URL.
        return createConnection(url, null, urlParams, "GET");
    }

    /**
     * Creates and configures a HttpURLConnection with the specified parameters. The URL parameters are expected
     * to be only url params, NOT post params.
     * 
     * @param url
     *            the URL to create the connection to
     * @param urlParams
     *            the URL params, if any
     * @param postParams
     *            the POST params, if any
     * @param requestMethod
     *            the request method, one of "HEAD, GET, POST, PUT ..."
     * 
     * @return a configured http connection, null if connection could not be created
     */
    public HttpURLConnection createConnection(final String url,
                                              final List<NameValuePair> urlParams,
                                              final List<NameValuePair> postParams,
                                              final String requestMethod)
    {
        return createConnection(url, urlParams, postParams, requestMethod, 0);
    }

    public HttpURLConnection createConnection(final String url,
                                              final List<NameValuePair> urlParams,
                                              final List<NameValuePair> postParams,
                                              final String requestMethod,
                                              final long range)
    {
        HttpURLConnection returnValue;
        // If POST params are provided, and the method is not POST, add the params
        // in the URL parameters
        if (!requestMethod.equals("POST") && (postParams != null && !postParams.isEmpty()))
        {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.addAll(postParams);

            if (urlParams != null)
            {
                params.addAll(urlParams);
            }

            returnValue = createConnection(url, params, "", requestMethod, range);
        }
        else
        {
            // For POST the params are encoded into a form body; a null list encodes to "" and no
            // body is sent.
            returnValue = createConnection(url, urlParams, encodeUrlParameters(postParams), requestMethod, range);
        }
        return returnValue;
    }

    /**
     * Creates and configures a HttpURLConnection with the specified parameters. The URL parameters are expected
     * to be only url params, NOT post params.
     * 
     * @param url
     *            the URL to create the connection to
     * @param urlParams
     *            the URL params, if any
     * @param postParams
     *            the POST params, if any
     * @param requestMethod
     *            the request method, one of "HEAD, GET, POST, PUT ..."
     * @param range
     *            the range of bytes to read from the server
     * @return a configured http connection, null if connection could not be created
     */
    public HttpURLConnection createConnection(final String url,
                                              final List<NameValuePair> urlParams,
                                              final String postParams,
                                              final String requestMethod,
                                              final long range)
    {
        return createConnection(url,
                urlParams,
                postParams,
                null,
                "application/x-www-form-urlencoded",
                requestMethod,
                range);
    }

    public HttpURLConnection createConnection(final String url,
                                              final List<NameValuePair> urlParams,
                                              final String postParams,
                                              final List<Header> headers,
                                              final String contentType,
                                              final String requestMethod,
                                              final long range)
    {
        return createConnection(url, urlParams, postParams, headers, contentType, requestMethod, range, false);
    }

    /**
     * Returns null only when the factory returns null. An IOException during setup is logged and
     * the half-configured connection is still returned. No network I/O happens here unless a body
     * is written.
     */
    private HttpURLConnection createConnection(final String url,
                                               final List<NameValuePair> urlParams,
                                               final String postParams,
                                               final List<Header> headers,
                                               final String contentType,
                                               final String requestMethod,
                                               final long range,
                                               final boolean definedRange)
    {
        HttpURLConnection returnValue = null;
        DpsLog.v(DpsLogCategory.NETWORK, "URL connect: %s", url);

        final String urlParamString = encodeUrlParameters(urlParams);
        // Assumes url has no query string already; "?" is always added before a non-empty
        // parameter string.
        final String fullUrl = url + (!(urlParamString == null || urlParamString.isEmpty()) ?
                "?" + urlParamString : "");

        // create the connection
        returnValue = _httpFactory.createConnection(fullUrl);

        if (null != returnValue)
        {
            OutputStream out = null;

            try
            {
                // setup timeouts
                returnValue.setConnectTimeout(10 * 1000);
                returnValue.setReadTimeout(60 * 1000);

                // set the request method
                returnValue.setRequestMethod(requestMethod);

                // check if we are supporting ranged requests
                if (range > 0 || definedRange)
                {
                    // Open-ended range from the given byte offset, e.g. range 1024 gives
                    // "bytes=1024-".
                    returnValue.addRequestProperty("Range", "bytes=" + range + "-");
                }

                // if we have any additional headers, add them
                if (headers != null)
                {
                    for (Header h : headers)
                    {
                        returnValue.addRequestProperty(h.getName(), h.getValue());
                    }
                }

                // if post parameters are defined, add them to the POST request
                if (!Strings.isNullOrEmpty(postParams))
                {
                    // if no content type is given, use the default value
                    String exactContentType =
                            Strings.isNullOrEmpty(contentType) ? "application/x-www-form-urlencoded" : contentType;

                    returnValue.setDoOutput(true);
                    returnValue.setRequestProperty("Content-Type", exactContentType);
                    // The length is counted in bytes of the platform default charset, matching the
                    // bytes written below, not the character count.
                    returnValue.setRequestProperty("Content-Length", "" +
                            Integer.toString(postParams.getBytes().length));

                    // getOutputStream opens the connection, so every header must be set before
                    // this line.
                    out = returnValue.getOutputStream();
                    out.write(postParams.getBytes());
                    // The stream is flushed but not closed on success, and the caller still owns
                    // the connection.
                    out.flush();
                }
            }
            catch (IOException e)
            {
                DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
                if (out != null)
                {
                    try
                    {
                        out.close();
                    }
                    catch (IOException ioe)
                    {
                        DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
                    }
                }
            }
        }

        return returnValue;
    }

    /**
     * Uses Apache's URLEncodedUtils to encode the URL parameter list to a UTF-8 encoding.
     * 
     * @param urlParams
     *            the list of NameValuePairs to join as URL parameters
     * @return the encoded URL parameters, empty String if params == null
     */
    public String encodeUrlParameters(final List<NameValuePair> urlParams)
    {
        // A null list gives ""; names and values are URL-encoded as UTF-8 and joined with '&'.
        return (urlParams != null ? URLEncodedUtils.format(urlParams, "utf-8") : "");
    }

}
