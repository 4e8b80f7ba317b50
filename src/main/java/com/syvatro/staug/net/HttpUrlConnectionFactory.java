package com.syvatro.staug.net;

import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Helper class for Dependency Injection of URL connections
 * Provides a way for Dagger to use a (mockable) {@link HttpURLConnection} obtained from a {@link URL}
 */
@Singleton
public class HttpUrlConnectionFactory
{
    @Inject
    public HttpUrlConnectionFactory()
    {
    }

    /**
     * Returns null when the URL is malformed or the connection cannot be opened. The error is only
     * logged, so callers must null-check.
     */
    public HttpURLConnection createConnection(String urlStr)
    {
        HttpURLConnection connection = null;
        try
        {
            URL url = new URL(urlStr);
            // openConnection does not contact the server yet. The cast expects an http or https
            // URL.
            connection = (HttpURLConnection) url.openConnection();
        }
        catch (MalformedURLException e)
        {
            DpsLog.e(DpsLogCategory.NETWORK, e);
        }
        catch (IOException e)
        {
            DpsLog.e(DpsLogCategory.NETWORK, e);
        }
        return connection;
    }
}
