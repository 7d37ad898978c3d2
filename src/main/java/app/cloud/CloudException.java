/*
 * Checked exception wrapping a cause; CloudApi wraps its encoding, JSON and connection failures in
 * it.
 */
package app.cloud;

public class CloudException extends Exception {
    private static final long serialVersionUID = 6187958313487183796L;

    public CloudException(Throwable e) {
        super(e);
    }
}
