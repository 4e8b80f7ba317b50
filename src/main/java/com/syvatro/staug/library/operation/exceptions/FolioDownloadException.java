/*
 * Turns content download error codes into localized user-facing messages, while the message text
 * itself comes from the caller.
 */
package com.syvatro.staug.library.operation.exceptions;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.R;
import com.syvatro.staug.ViewerException;
import com.syvatro.staug.ViewerExceptionCode;

/**
 * An exception encapsulating all content download exceptions.
 */
public class FolioDownloadException extends ViewerException
{
  private static final long serialVersionUID = 1L;

  public FolioDownloadException(ViewerExceptionCode errorCode,
                               String msg)
  {
    super(errorCode, msg);
  }
  
  @Override
  public String getUserFacingErrorMessage()
  {
    // Starts as null and stays null for any code not listed below, so callers get null for those
    // codes.
    String userFacingErrorMessage = null;
    switch (getErrorCode())
    {
      // Each listed code maps to one string resource. SD_FILESYSTEM_ERROR and
      // EXTERNAL_STORAGE_ERROR get separate strings, while DOWNLOAD_VERIFICATION_FAILED uses the
      // fulfillment error string.
      case APP_VERSION_NOT_SUPPORTED:
        userFacingErrorMessage = MainApplication.getResourceString(R.string.AppVersionNotSupported);
        break;
      case DOWNLOAD_VERIFICATION_FAILED:
        userFacingErrorMessage = MainApplication.getResourceString(R.string.Error_Fulfillment);
        break;
      case ENTITLEMENT_VERIFICATION_FAILED:
        userFacingErrorMessage = MainApplication.getResourceString(R.string.RightsVerificationFailed);
        break;
      case NOT_ENOUGH_SPACE_TO_DOWNLOAD:
        userFacingErrorMessage = MainApplication.getResourceString(R.string.NotEnoughDiskSpace);
        break;
      case SD_FILESYSTEM_ERROR:
        userFacingErrorMessage = MainApplication.getResourceString(R.string.SdFilesystemError);
        break;
      case EXTERNAL_STORAGE_ERROR: 
        userFacingErrorMessage = MainApplication.getResourceString(R.string.ExternalStorageError);
        break;
      case FOLIO_FORMAT_VERSION_NOT_SUPPORTED:
        userFacingErrorMessage = MainApplication.getResourceString(R.string.FolioVersionNotSupported);
    }
    
    return userFacingErrorMessage;
  }
}
