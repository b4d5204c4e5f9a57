// Stand-in for the Facebook SDK's FacebookRequestError.
package com.facebook;

public final class FacebookRequestError {
    private final String errorMessage;

    public FacebookRequestError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * This stub's string holds only the message, while the SDK's string also lists the HTTP status
     * and the error codes and type.
     */
    @Override
    public String toString() {
        return "{FacebookRequestError: " + errorMessage + "}";
    }
}
