/*
 * An EntitlementException subtype whose user-facing message covers two more error codes, invalid
 * purchase and publication configuration, each with its own localized string, before deferring to
 * the parent mapping.
 */
package com.syvatro.staug.entitlement.exceptions;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.R;
import com.syvatro.staug.ViewerExceptionCode;

public class ReceiptRegistrationException extends EntitlementException
{
    private static final long serialVersionUID = 1L;

    public ReceiptRegistrationException(ViewerExceptionCode errorCode, String errorMessage)
    {
        super(errorCode, errorMessage);
    }

    public ReceiptRegistrationException(ViewerExceptionCode errorCode, String error, boolean isReportable)
    {
        super(errorCode, error, isReportable);
    }

    @Override
    public String getUserFacingErrorMessage()
    {
        switch (this.getErrorCode())
        {
            case INVALID_PURCHASE:
                return MainApplication.getResourceString(R.string.error_receipt_invalid_purchase);
            case PUBLICATION_CONFIGURATION:
                return MainApplication.getResourceString(R.string.error_receipt_configuration_publication);
            // Other codes defer to EntitlementException, so INVALID_CREDENTIALS still yields the
            // bad-password text and every remaining code yields null.
            default:
                return super.getUserFacingErrorMessage();
        }
    }
}
