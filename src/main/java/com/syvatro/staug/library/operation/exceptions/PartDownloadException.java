/*
 * Failure of one part download. SectionDownloadException reads its code to classify a section's
 * failures, mapping network, checksum and filesystem codes and treating all others as unknown.
 */
package com.syvatro.staug.library.operation.exceptions;

import com.syvatro.staug.ViewerException;
import com.syvatro.staug.ViewerExceptionCode;

public class PartDownloadException extends ViewerException
{
  private static final long serialVersionUID = 1L;

  public PartDownloadException(ViewerExceptionCode errorCode, String msg)
  {
    super(errorCode, msg);
  }
  
  public PartDownloadException(ViewerExceptionCode errorCode, String msg,
    Throwable cause)
  {
    super(errorCode, msg, cause);
  }
}
