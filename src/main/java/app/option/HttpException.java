/*
 * IOException for failed HTTP requests whose constructors all chain to the four-argument one,
 * which hands message and cause to IOException; new HttpException(404) carries "Http request
 * failed with status code: 404".
 */
package app.option;

import java.io.IOException;

public final class HttpException extends IOException {
    private static final long serialVersionUID = 1L;

    public HttpException(String message) {
        this(message, -1);
    }

    public HttpException(int statusCode) {
        this("Http request failed with status code: " + statusCode, statusCode);
    }

    public HttpException(String message, int statusCode) {
        this(message, statusCode, null);
    }

    public HttpException(String message, int statusCode, Throwable cause) {
        super(message, cause);
    }
}
