package com.syvatro.staug.entitlement;

import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;

/**
 * Wraps an IO or XML failure while reading an entitlement server response. Every construction
 * logs to the ENTITLEMENT category.
 */
public class EntitlementParserException extends Exception {

    private static final long serialVersionUID = 1L;

    public EntitlementParserException(Throwable e) {
        super(e);
        // Logging happens on every construction, so wrapping the same failure twice logs it twice.
        DpsLog.e(DpsLogCategory.ENTITLEMENT, e);
    }

}
