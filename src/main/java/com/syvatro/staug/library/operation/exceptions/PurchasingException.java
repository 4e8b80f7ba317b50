/*
 * Purchasing failure whose code is always PURCHASING_EXCEPTION. A null message becomes a default
 * text, and the alert id is a string resource id, or 0 when the one-argument constructor is used.
 */
package com.syvatro.staug.library.operation.exceptions;

import com.syvatro.staug.ViewerException;
import com.syvatro.staug.ViewerExceptionCode;

public class PurchasingException extends ViewerException
{
  private static final long serialVersionUID = 1L;
  private final int _alertMessageId;
  
  public PurchasingException(String message)
  {
    this(message, 0);
  }
  
  public PurchasingException(String msg, int alertMessage)
  {
    super(ViewerExceptionCode.PURCHASING_EXCEPTION, 
          (msg == null) ? "Unknown purchasing exception" : msg);
        
    _alertMessageId = alertMessage;
  }
  
  public int getAlertMessageId() { return _alertMessageId; }
}
