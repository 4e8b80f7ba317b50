/*
 * Groups the failures of a section download into one exception whose error code summarises them.
 * The constructor asks getDominantCauseError for that code, which maps each throwable through
 * getErrorCodeFromThrowable and then votes. A lone throwable becomes the cause; with several, each
 * is printed after the main stack trace. getUserFacingErrorMessage then turns the chosen code into
 * a localized string.
 */
package com.syvatro.staug.library.operation.exceptions;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.R;
import com.syvatro.staug.ViewerException;
import com.syvatro.staug.ViewerExceptionCode;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * An exception encapsulating all section download exceptions.
 */
public class SectionDownloadException extends ViewerException
{
  private static final long serialVersionUID = 1L;

  private final List<Throwable> _throwables;

  /**
   * The list must be non-null, since its size is read here. An empty list gives UNKNOWN_ERROR with
   * no cause.
   */
  public SectionDownloadException(String msg, List<Throwable> throwables)
  {
    super(getDominantCauseError(throwables), msg,
          (throwables.size() == 1) ? throwables.iterator().next() : null);

    _throwables = throwables;
  }

  @Override
  public void printStackTrace(PrintStream s)
  {
    super.printStackTrace(s);
    // A single throwable already prints as the cause, so the list is printed only when there are
    // two or more, each prefixed with "Suppressed:".
    if (_throwables.size() > 1)
    {
      for (Throwable throwable : _throwables)
      {
        s.append("\tSuppressed: ");
        throwable.printStackTrace(s);
      }
    }
  }

  @Override
  public void printStackTrace(PrintWriter s)
  {
    // Same behaviour as the PrintStream overload, for writers.
    super.printStackTrace(s);
    if (_throwables.size() > 1)
    {
      for (Throwable throwable : _throwables)
      {
        s.append("\tSuppressed: ");
        throwable.printStackTrace(s);
      }
    }
  }

  @Override
  public String getUserFacingErrorMessage()
  {
    String userFacingErrorMessage;
    // SD_FILESYSTEM_ERROR shows the external-storage string, and UNKNOWN_ERROR along with any
    // unlisted code falls back to the metadata-fetch string.
    switch (getErrorCode())
    {
    case NETWORK_UNAVAILABLE:
      userFacingErrorMessage = MainApplication.getResourceString(R.string.NetworkUnavailable);
      break;
    case INVALID_MD5:
      userFacingErrorMessage = MainApplication.getResourceString(R.string.MD5ChecksumInvalid);
      break;
    case SD_FILESYSTEM_ERROR:
      userFacingErrorMessage = MainApplication.getResourceString(R.string.ExternalStorageError);
      break;
    case NO_FREE_DISK_SPACE:
      userFacingErrorMessage = MainApplication.getResourceString(R.string.NotEnoughDiskSpace);
      break;
    case FULFILLMENT_ERROR:
      userFacingErrorMessage = MainApplication.getResourceString(R.string.Error_Fulfillment);
      break;
    case ENTITLEMENT_ERROR:
      userFacingErrorMessage = MainApplication.getResourceString(R.string.RightsVerificationFailed);
      break;
    default:
      userFacingErrorMessage = MainApplication.getResourceString(R.string.MetadataFetchFailed);
      break;
    }

    return userFacingErrorMessage;
  }

  /**
   * Maps one throwable to a summary code. Any DistributionException counts as FULFILLMENT_ERROR. A
   * PartDownloadException keeps its network or checksum code and folds internal filesystem and
   * extraction errors into SD_FILESYSTEM_ERROR. Every other throwable, including other
   * ViewerExceptions, is UNKNOWN_ERROR.
   */
  private static ViewerExceptionCode getErrorCodeFromThrowable(Throwable t)
  {
    ViewerExceptionCode errorCode = ViewerExceptionCode.UNKNOWN_ERROR;
    if (t instanceof DistributionException)
    {
      errorCode = ViewerExceptionCode.FULFILLMENT_ERROR;
    }
    else if (t instanceof PartDownloadException)
    {
      switch (((PartDownloadException)t).getErrorCode())
      {
      case NETWORK_UNAVAILABLE:
        errorCode = ViewerExceptionCode.NETWORK_UNAVAILABLE;
        break;
      case INVALID_MD5:
        errorCode = ViewerExceptionCode.INVALID_MD5;
        break;
      case SD_FILESYSTEM_ERROR:
      case INTERNAL_FILESYSTEM_EXCEPTION:
      case EXTRACTION_EXCEPTION:
        errorCode = ViewerExceptionCode.SD_FILESYSTEM_ERROR;
        break;
      default:
        errorCode = ViewerExceptionCode.UNKNOWN_ERROR;
      }
    }
    return errorCode;
  }

  /**
   * Chooses one code for a list of failures. A null or empty list gives UNKNOWN_ERROR, and a
   * single throwable is mapped directly, so INVALID_MD5 can only come from that single case. With
   * several throwables, INVALID_MD5 and any other unlisted code are counted as unknown.
   */
  public static ViewerExceptionCode getDominantCauseError(List<Throwable> throwables)
  {
    if (throwables == null || throwables.size() == 0)
    {
      return ViewerExceptionCode.UNKNOWN_ERROR;
    }

    if (throwables.size() == 1)
    {
      return getErrorCodeFromThrowable(throwables.get(0));
    }

    List<ViewerExceptionCode> causes = new ArrayList<ViewerExceptionCode>();
    // Block to handle priority of SD_FILESYSTEM_ERROR
    for (Throwable before : throwables)
    {
      // Any filesystem failure wins outright, whatever the other throwables are, and ends the scan
      // early.
      if (getErrorCodeFromThrowable(before) == ViewerExceptionCode.SD_FILESYSTEM_ERROR)
      {
        return ViewerExceptionCode.SD_FILESYSTEM_ERROR;
      }
      causes.add(getErrorCodeFromThrowable(before));

    }

    // Throwables must be 2 or greater.
    int numNetwork = 0;
    int numFulfillment = 0;
    int numUnknown = 0;
    for (ViewerExceptionCode exceptionCode : causes)
    {
      switch (exceptionCode)
      {
      case NETWORK_UNAVAILABLE:
        numNetwork++;
        break;
      case FULFILLMENT_ERROR:
        numFulfillment++;
        break;
      case UNKNOWN_ERROR:
        numUnknown++;
        break;
      default:
        numUnknown++;
      }

    } // for exceptions

    // A code dominates when its count exceeds floor(n/2), that is, when it holds a strict
    // majority. Since the counts sum to n, at most one can do so, and the order of the three
    // checks does not change the result. For n = 4 the limit is 2, so 3 of 4 are needed.
    int over50pc = (int)Math.floor(throwables.size() / 2.0);
    int over33pc = (int)Math.ceil(throwables.size() / 3.0);

    // Dominant errors > ~50% of the number of cases.
    if (numNetwork > over50pc)
    {
      return ViewerExceptionCode.NETWORK_UNAVAILABLE;
    }
    if (numUnknown > over50pc)
    {
      return ViewerExceptionCode.UNKNOWN_ERROR;
    }
    if (numFulfillment > over50pc)
    {
      return ViewerExceptionCode.FULFILLMENT_ERROR;
    }
    // Network and Fulfillment are each at least ~33%
    if (numNetwork >= over33pc && numFulfillment >= over33pc)
    {
      // With no majority, a mix in which network and fulfillment each reach ceil(n/3) reports the
      // network code. For n = 3 with one network, one fulfillment and one unknown failure, the
      // limit floor(1.5) = 1 blocks every majority. Both counts meet ceil(1) = 1, so
      // NETWORK_UNAVAILABLE is returned.
      return ViewerExceptionCode.NETWORK_UNAVAILABLE;
    }

    // No dominant cause.
    return ViewerExceptionCode.UNKNOWN_ERROR;
  }
}
