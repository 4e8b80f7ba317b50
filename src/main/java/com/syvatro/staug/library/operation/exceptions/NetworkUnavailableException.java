/*
 * Reports a missing network connection. The code is always NETWORK_UNAVAILABLE, the message is
 * empty, and the user sees the network-unavailable string.
 */
package com.syvatro.staug.library.operation.exceptions;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.R;
import com.syvatro.staug.ViewerException;
import com.syvatro.staug.ViewerExceptionCode;

/**
 * Exception class for an unavailable network
 */
public class NetworkUnavailableException extends ViewerException
{
  private static final long serialVersionUID = 1L;

  public NetworkUnavailableException()
  {
    super(ViewerExceptionCode.NETWORK_UNAVAILABLE, "");
  }

  @Override
  public String getUserFacingErrorMessage()
  {
    return MainApplication.getResourceString(R.string.NetworkUnavailable);
  }
}
