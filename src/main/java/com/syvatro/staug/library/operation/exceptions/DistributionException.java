/*
 * Records a failed distribution request, appending its URL and response code to the caller's
 * message. It picks the user-facing string from the error code.
 */
package com.syvatro.staug.library.operation.exceptions;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.R;
import com.syvatro.staug.ViewerException;
import com.syvatro.staug.ViewerExceptionCode;

import java.net.URL;

/**
 * An exception for failed distribution downloads, recording the URL and
 * response code of the request.
 */
public class DistributionException extends ViewerException
{
  private static final long serialVersionUID = 1L;
  private final URL _url;
  private final int _responseCode;

  public DistributionException(ViewerExceptionCode errorCode, String msg,
                               Throwable cause, URL url,
                               int responseCode)
  {
    // The text is joined with no separator, so the caller supplies any spacing. For example, msg
    // "Download failed. ", a null url and code 404 give "Download failed. URL: Unknown,
    // ResponseCode: 404".
    super(errorCode, msg + "URL: "
                     + (url != null ? url.toString() : "Unknown")
                     + ", ResponseCode: " + responseCode, cause);
    _url = url;
    _responseCode = responseCode;
  }

  public int getResponseCode()
  {
    return _responseCode;
  }

  @Override
  public String getUserFacingErrorMessage()
  {
    String userFacingErrorMessage;
    // INVALID_TICKET shows the content-unavailable string; every other code falls back to one
    // fixed string resource.
    switch (getErrorCode())
    {
    case INVALID_TICKET:
      userFacingErrorMessage = MainApplication.getResourceString(R.string.Content_Not_Available);
      break;
    default:
      userFacingErrorMessage = MainApplication.getResourceString(2131296284);

      break;
    }
    return userFacingErrorMessage;
  }
}
