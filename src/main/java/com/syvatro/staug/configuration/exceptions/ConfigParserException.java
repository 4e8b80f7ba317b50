package com.syvatro.staug.configuration.exceptions;

import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;

/**
 * Wraps any failure while reading the config server's XML. Every construction logs to the CONFIG
 * category.
 */
public class ConfigParserException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConfigParserException(Throwable e) {
        super(e);
        // Logged on construction, so a failure leaves a CONFIG entry even when the caller catches
        // and drops the exception.
        DpsLog.e(DpsLogCategory.CONFIG, e);
    }

}
