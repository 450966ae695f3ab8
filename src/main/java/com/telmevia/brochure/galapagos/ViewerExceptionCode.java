/*
 * Enumerates the failure kinds a ViewerException can carry. Each kind is bound to a fixed integer
 * code, and the codes are grouped into numeric ranges by area: network and service, preconditions,
 * download rules and client side.
 */
package com.telmevia.brochure.galapagos;

public enum ViewerExceptionCode {
    // 1000 - 1999: Network or Service Errors
    NETWORK_UNAVAILABLE(1000),
    UNKNOWN_ERROR(1200),
    INVALID_TICKET(1210),

    // 1400 - 1499: Specific Service Error responses
    INVALID_ARGUMENTS(1400),
    NOT_FOUND(1410),
    SERVICE_UNAVAILABLE(1420),
    UNAUTHORIZED(1430),
    INVALID_PURCHASE(1440),
    INVALID_BROKER(1450),
    STORE_DOWN(1460),
    PUBLICATION_CONFIGURATION(1470),
    VERIFICATION_FAILED(1480),
    INVALID_CREDENTIALS(1490),

    // 1500 - 1999: Miscellaneous Network errors
    BAD_RESPONSE(1600),
    UNEXPECTED_CONTENT_TYPE(1610),
    INTERNAL_SERVER_ERROR(1800),
    PARSE_ERROR(1810),

    // 2000 - 2009: Preconditions
    DOUBLE_COMPLETION(2000),
    INVALID_OPERATION_STATE(2010),

    // 2200 - 2299: Download rules
    APP_VERSION_NOT_SUPPORTED(2200),
    DOWNLOAD_COMPLETE_NOT_ACCEPTED(2210),
    DOWNLOAD_VERIFICATION_FAILED(2220),
    ENTITLEMENT_VERIFICATION_FAILED(2230),
    NOT_ENOUGH_SPACE_TO_DOWNLOAD(2240),
    SD_FILESYSTEM_ERROR(2250),
    EXTERNAL_STORAGE_ERROR(2260),
    FOLIO_FORMAT_VERSION_NOT_SUPPORTED(2270),
    DOWNLOAD_ARTICLE_ASSETS_FAILED(2280),
    
    // 2400 - 2499: Client-side errors
    NO_FREE_DISK_SPACE(2400),
    FULFILLMENT_ERROR(2410),
    ENTITLEMENT_ERROR(2420),

    // 2600 s: Client Exceptions
    INTERNAL_FILESYSTEM_EXCEPTION(2600),
    EXTRACTION_EXCEPTION(2610),
    INVALID_MD5(2620),

    PURCHASING_EXCEPTION(2800)    ;

    /**
     * Set once in the constructor and never changed; the enum's own string form stays the constant
     * name, which is what ViewerException puts into its messages.
     */
    private final int _code;

    private ViewerExceptionCode(int code) {
        _code = code;
    }

    /**
     * Returns the assigned number, such as 1410 for NOT_FOUND, whereas ordinal() would give the
     * declaration position instead.
     */
    public int getCode() {
        return _code;
    }
}
