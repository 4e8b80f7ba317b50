package com.syvatro.staug;

/**
 * ViewerExceptionCode
 * Error codes for ViewerException
 */
public enum ViewerExceptionCode
{
    /**
     * Unable to connect to network or server is unreachable on the network
     */
    NETWORK_UNAVAILABLE(1000),

    /*
     * Business exceptions
     */
    /**
     * The error is unknown (e.g. general exception not specific to the viewer)
     */
    UNKNOWN_ERROR(1200),

    /**
     * An invalid ticket is returned from the server
     */
    INVALID_TICKET(1210),

    /*
     * Bad Request category
     */
    /**
     * Invalid arguments provided to a service
     */
    INVALID_ARGUMENTS(1400),

    /**
     * The specified resource could not be found on the service
     */
    NOT_FOUND(1410),

    /**
     * The service is currently unavailable or down due to maintenance windows
     */
    SERVICE_UNAVAILABLE(1420),

    /**
     * The operation requires authentication
     */
    UNAUTHORIZED(1430),

    /**
     * Purchase is invalid or expired and not authorized for use by the app
     */
    INVALID_PURCHASE(1440),

    /**
     * The operation is not recognized on this platform
     */
    INVALID_BROKER(1450),

    /**
     * The purchasing store is currently experiencing errors
     */
    STORE_DOWN(1460),

    /**
     * The app's publication signing configuration reported errors and is not valid
     */
    PUBLICATION_CONFIGURATION(1470),

    /**
     * Server failed to verify the transaction
     */
    VERIFICATION_FAILED(1480),

    /**
     * User credentials for the service are invalid or stale
     */
    INVALID_CREDENTIALS(1490),

    /*
     * Bad Response category
     */
    /**
     * Response received from the server could not be processed (e.g. bad JSON)
     */
    BAD_RESPONSE(1600),

    /**
     * Unexpected content-type was returned from an API
     */
    UNEXPECTED_CONTENT_TYPE(1610),

    /*
     * Server Exception category
     */
    /**
     * An internal server error has occurred during request processing
     */
    INTERNAL_SERVER_ERROR(1800),

    /**
     * A parse or JSON conversion exception occurred during server processing
     */
    PARSE_ERROR(1810),

    /*
     * Client request exceptions
     */
    /**
     * Double completion occurred on a request
     */
    DOUBLE_COMPLETION(2000),

    /**
     * Invalid operation state detected within the system
     */
    INVALID_OPERATION_STATE(2010),

    /*
     * Downloads and Entitlement category
     */
    /**
     * Version to check exceeds server version or is non-supported by the server
     */
    APP_VERSION_NOT_SUPPORTED(2200),

    /**
     * The server did not accept the download complete notification
     */
    DOWNLOAD_COMPLETE_NOT_ACCEPTED(2210),

    /**
     * Downloaded folio did not match the expected digest
     */
    DOWNLOAD_VERIFICATION_FAILED(2220),

    /**
     * Downloaded folio did not match the expected entitlement (e.g. subscription)
     */
    ENTITLEMENT_VERIFICATION_FAILED(2230),

    /**
     * Not enough free space to complete the download operation
     */
    NOT_ENOUGH_SPACE_TO_DOWNLOAD(2240),

    /**
     * Unable to access the local SD file system to store the folio
     * This may occur on devices that do not store content on SD cards (e.g. Fire)
     */
    SD_FILESYSTEM_ERROR(2250),

    /**
     * Error encountered while attempting to read or write to external storage
     */
    EXTERNAL_STORAGE_ERROR(2260),

    /**
     * Folio being viewed is not compatible with the current version of the app
     */
    FOLIO_FORMAT_VERSION_NOT_SUPPORTED(2270),

    /**
     * Error occurred while downloading the articles of a stale folio
     */
    DOWNLOAD_ARTICLE_ASSETS_FAILED(2280),

    /*
     * In-App Purchasing category
     */
    /**
     * No free disk space to purchase the item
     */
    NO_FREE_DISK_SPACE(2400),

    /**
     * Fulfillment error for the purchased item
     */
    FULFILLMENT_ERROR(2410),

    /**
     * Entitlement error from the purchase item
     */
    ENTITLEMENT_ERROR(2420),

    /*
     * Internal Filesystem category
     */
    /**
     * An internal application exception has occurred
     */
    INTERNAL_FILESYSTEM_EXCEPTION(2600),

    /**
     * Codes fall in blocks of 200 per category, with steps of 10 inside a block; this one belongs
     * to the internal filesystem block starting at 2600.
     */
    EXTRACTION_EXCEPTION(2610),

    /**
     * Any new code should take the next free step of 10 in its category block so the category can
     * still be read from the number.
     */
    INVALID_MD5(2620),

    /**
     * Generic error while purchasing a folio
     */
    PURCHASING_EXCEPTION(2800);

    /**
     * Codes are set by hand and nothing checks that they are unique, so two constants sharing a
     * value would be indistinguishable to anything that stores or compares only the number.
     */
    private final int _code;

    /**
     * Initializes a new instance of a ViewerExceptionCode instance
     * @param code Numeric code associated with the error
     */
    private ViewerExceptionCode(final int code)
    {
        // The ordinal is not used for the code, so reordering or inserting constants leaves every
        // numeric code unchanged.
        _code = code;
    }

    /**
     * Gets the code associated with the error
     * @return The code associated with the error
     */
    public int getCode()
    {
        // This numeric value, not the enum name, is what survives outside the app, so existing
        // values should not be renumbered.
        return _code;
    }
}
