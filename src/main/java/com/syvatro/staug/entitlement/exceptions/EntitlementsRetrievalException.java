/*
 * A distinct EntitlementException subtype that adds no behavior: each constructor forwards its
 * code, message, optional cause and optional reportable flag unchanged, and it inherits the
 * user-facing message mapping.
 */
package com.syvatro.staug.entitlement.exceptions;

import com.syvatro.staug.ViewerExceptionCode;

public class EntitlementsRetrievalException extends EntitlementException
{
    private static final long serialVersionUID = 1L;

    public EntitlementsRetrievalException(ViewerExceptionCode errorCode, String errorMessage, Throwable innerException)
    {
        super(errorCode, errorMessage, innerException);
    }

    public EntitlementsRetrievalException(ViewerExceptionCode errorCode, String error)
    {
        super(errorCode, error);
    }

    public EntitlementsRetrievalException(ViewerExceptionCode errorCode, String error, boolean isReportable)
    {
        super(errorCode, error, isReportable);
    }
}
