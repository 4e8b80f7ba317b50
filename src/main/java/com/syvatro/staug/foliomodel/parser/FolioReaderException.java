package com.syvatro.staug.foliomodel.parser;

import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;

/**
 * Represents Folio reader exception
 * 
 */
public class FolioReaderException extends Exception
{
    /**
     * serial version id
     */
    private static final long serialVersionUID = -857706129862830410L;

    /**
     * @param msg string desc of exception
     */
    public FolioReaderException(String msg)
    {
        // Each construction sends the message to DpsLog.e right away, whether or not the exception
        // is later caught.
        super(msg);
        DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, msg); 
    }

    /**
     * @param t exception
     */
    public FolioReaderException(Throwable t)
    {
        super(t);
        DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, t); 
    }
    
}
