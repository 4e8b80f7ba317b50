/*
 * Signals that metadata could not be fetched. It has an empty message and shows the same
 * user-facing string for every error code. The no-argument form uses UNKNOWN_ERROR, and
 * ManifestRetrievalFailedException inherits this behaviour.
 */
package com.syvatro.staug.library.operation.exceptions;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.R;
import com.syvatro.staug.ViewerException;
import com.syvatro.staug.ViewerExceptionCode;

public class MetadataRetrievalFailedException extends ViewerException
{
  private static final long serialVersionUID = 1L;

  public MetadataRetrievalFailedException(ViewerExceptionCode errorCode)
  {
    super(errorCode, "");
  }
  
  public MetadataRetrievalFailedException()
  {
    this(ViewerExceptionCode.UNKNOWN_ERROR);
  }

  @Override
  public String getUserFacingErrorMessage()
  {
    return MainApplication.getResourceString(R.string.MetadataFetchFailed);
  }
}
