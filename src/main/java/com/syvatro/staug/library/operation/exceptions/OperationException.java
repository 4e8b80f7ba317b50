/*
 * Generic operation failure that passes a code and message to ViewerException without overriding
 * its user-facing message.
 */
package com.syvatro.staug.library.operation.exceptions;

import com.syvatro.staug.ViewerException;
import com.syvatro.staug.ViewerExceptionCode;

public class OperationException extends ViewerException
{
  private static final long serialVersionUID = 1L;
  
  public OperationException(ViewerExceptionCode code, String msg)
  {
    super(code, msg);
  }
}
