/*
 * Checked exception for distribution parsing failures; each constructor writes its message or
 * cause to the error log under the distribution category as the exception is created.
 */
package com.syvatro.staug.distribution;

import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;

public class DistributionParserException extends Exception {

    private static final long serialVersionUID = 3086534210562855238L;

    public DistributionParserException(String message) {
        super(message);
        DpsLog.e(DpsLogCategory.DISTRIBUTION, message);
    }

    public DistributionParserException(Throwable e) {
        super(e);
        DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
    }
    
}
