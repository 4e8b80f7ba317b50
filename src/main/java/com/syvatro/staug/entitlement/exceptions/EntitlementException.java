/*
 * Entitlement failures carry a ViewerExceptionCode and a message up to ViewerException, optionally
 * with a cause and a reportable flag. Only the invalid-credentials code is mapped to a localized
 * bad-password string for the user.
 */
package com.syvatro.staug.entitlement.exceptions;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.R;
import com.syvatro.staug.ViewerException;
import com.syvatro.staug.ViewerExceptionCode;

public class EntitlementException extends ViewerException
{
    private static final long serialVersionUID = 1L;

    public EntitlementException(ViewerExceptionCode errorCode, String errorMessage, Throwable innerException)
    {
        super(errorCode, errorMessage, innerException);
    }

    public EntitlementException(ViewerExceptionCode errorCode, String errorMessage, Throwable innerException, boolean isReportable)
    {
        super(errorCode, errorMessage, innerException, isReportable);
    }

    public EntitlementException(ViewerExceptionCode errorCode, String errorMessage)
    {
        super(errorCode, errorMessage);
    }

    public EntitlementException(ViewerExceptionCode errorCode, String error, boolean isReportable)
    {
        super(errorCode, error, isReportable);
    }

    @Override
    public String getUserFacingErrorMessage()
    {
        // Any other code returns null, so this class supplies no user-facing text for it, and
        // subclasses fall back here after checking their own codes.
        if (this.getErrorCode() == ViewerExceptionCode.INVALID_CREDENTIALS)
        {
            return MainApplication.getResourceString(R.string.error_entitlement_bad_password);
        }
        return null;
    }
}
