/*
 * Abstract checked exception that ties each failure to a ViewerExceptionCode, appends the code's
 * constant name to its message, and carries a flag for temporary failures.
 */
package com.telmevia.brochure.galapagos;

public abstract class ViewerException extends Exception {
    private static final long serialVersionUID = 1L;
    private final ViewerExceptionCode _errorCode;
    
    /**
     * False unless set through an isTemporary constructor, or later by callers, since the field is
     * public and mutable.
     */
    public boolean temporary = false;

    public ViewerException(ViewerExceptionCode errorCode, String message) {
        // The enum's string form is the constant name, not its number: NOT_FOUND with "Missing"
        // gives "Missing (Code NOT_FOUND)".
        super(message + " (Code " + errorCode + ")");
        _errorCode = errorCode;
    }

    public ViewerException(ViewerExceptionCode errorCode, String message, Throwable cause) {
        super(message + " (Code " + errorCode + ")", cause);
        _errorCode = errorCode;
    }

    public ViewerException(ViewerExceptionCode errorCode, String message, Throwable cause,
            boolean isTemporary) {
        super(message + " (Code " + errorCode + ")", cause);
        _errorCode = errorCode;
        temporary = isTemporary;
    }

    public ViewerException(ViewerExceptionCode errorCode, String message, boolean isTemporary) {
        super(message + " (Code " + errorCode + ")");
        _errorCode = errorCode;
        temporary = isTemporary;
    }

    public ViewerExceptionCode getErrorCode() {
        return _errorCode;
    }

    /**
     * Returns null unless a subclass overrides it.
     */
    public String getUserFacingErrorMessage() {
        return null;
    }

}
