package com.syvatro.staug.library.operation.exceptions;

import com.syvatro.staug.ViewerExceptionCode;

/**
 * A failure in which we were unable to retrieve manifest
 */
public class ManifestRetrievalFailedException extends MetadataRetrievalFailedException
{
  private static final long serialVersionUID = 1L;

  /**
   * Inherits the metadata user-facing message, whatever the code.
   */
  public ManifestRetrievalFailedException(ViewerExceptionCode errorCode)
  {
    super(errorCode);
  }
  
  public ManifestRetrievalFailedException()
  {
    // Defaults to UNKNOWN_ERROR when no code is given.
    this(ViewerExceptionCode.UNKNOWN_ERROR);
  }
}
