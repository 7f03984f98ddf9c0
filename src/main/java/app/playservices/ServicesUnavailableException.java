/*
 * Checked exception carrying an integer status code given by the thrower.
 */
package app.playservices;

public final class ServicesUnavailableException extends Exception {
    public final int statusCode;

    public ServicesUnavailableException(int statusCode) {
        this.statusCode = statusCode;
    }
}
