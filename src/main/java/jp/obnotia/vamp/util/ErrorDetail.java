/*
 * Holds an error message; withMessage sets it and returns the same object, so calls can chain.
 */
package jp.obnotia.vamp.util;

public class ErrorDetail {

    private String message;

    public ErrorDetail withMessage(String message) {
        this.message = message;
        return this;
    }

    public String getMessage() {
        return message;
    }
}
