package com.syvatro.staug;

/**
 * ViewerException
 * Thrown when explicitly throwing application level exceptions
 */
public abstract class ViewerException extends Exception
{
    private static final long serialVersionUID = 1L;
    /**
     * Fixed at construction and never null-checked, so a null code still builds an exception whose
     * message ends in "(Code null)".
     */
    private final ViewerExceptionCode _errorCode;

    /**
     * Specifies whether the error is temporary such that if the operation were to be
     * re-tried it might succeed.
     */
    public boolean temporary = false;

    /**
     * Initializes a new instance of a ViewerException instance
     * @param errorCode Error code associated with this exception
     * @param message   Message describing the error
     */
    public ViewerException(final ViewerExceptionCode errorCode, final String message)
    {
        // The enum constant's name, not its numeric code, is appended; for example, NOT_FOUND with
        // "Missing" gives "Missing (Code NOT_FOUND)".
        super(message + " (Code " + errorCode + ")");
        _errorCode = errorCode;
    }

    /**
     * Initializes a new instance of a ViewerException instance
     * @param errorCode Error code associated with this exception
     * @param message   Message describing the error
     * @param cause     Underlying cause of the exception
     */
    public ViewerException(final ViewerExceptionCode errorCode, final String message, final Throwable cause)
    {
        super(message + " (Code " + errorCode + ")", cause);
        _errorCode = errorCode;
    }

    /**
     * Initializes a new instance of a ViewerException instance
     * @param errorCode Error code associated with this exception
     * @param message   Message describing the error
     * @param cause     Underlying cause of the exception
     * @param temporary True if the cause is temporary such that the operation may be re-tried, otherwise false
     */
    public ViewerException(final ViewerExceptionCode errorCode, final String message, final Throwable cause, boolean temporary)
    {
        // Same message format as the other constructors, and the flag is set after the super call
        // because the field initializer has already set it to false.
        super(message + " (Code " + errorCode + ")", cause);
        _errorCode = errorCode;
        this.temporary = temporary;
    }

    /**
     * Initializes a new instance of a ViewerException instance
     * @param errorCode Error code associated with this exception
     * @param message   Message describing the error
     * @param temporary True if the cause is temporary such that the operation may be re-tried, otherwise false
     */
    public ViewerException(final ViewerExceptionCode errorCode, final String message, boolean temporary)
    {
        super(message + " (Code " + errorCode + ")");
        _errorCode = errorCode;
        this.temporary = temporary;
    }

    /**
     * Gets the error code associated with this exception
     * @return The error code associated with this exception
     */
    public ViewerExceptionCode getErrorCode()
    {
        return _errorCode;
    }

    /**
     * Gets the error message suitable for display to an end-user
     * @return The error message suitable for display to an end-user if available, otherwise null
     */
    public String getUserFacingErrorMessage()
    {
        // Returns null by default; callers must handle null and fall back to their own text unless
        // a subclass overrides this.
        return null;
    }
}
