/*
 * Immutable result of a certificate check: a success flag, a status code, a message and an
 * optional cause. Static factories build each kind of result, and log writes failures to the
 * Android log.
 */
package app.playservices;

import android.util.Log;

class CertificateResult {
    private static final CertificateResult SUCCESS_RESULT;

    static {
        // The shared success result uses status 3 and has no message or cause.
        SUCCESS_RESULT = new CertificateResult(true, 3, 1, null, null);
    }
    final boolean success;
    final int statusCode;
    final String message;
    final Throwable cause;

    private CertificateResult(boolean x, int result, int code, String message, Throwable cause) {
        this.success = x;
        this.statusCode = result;
        this.message = message;
        this.cause = cause;
    }

    // ignores its arguments and always builds a plain failure result
    CertificateResult(boolean x, int result, int code, String message, Throwable cause, ResultSource source) {
        this(false, 1, 5, null, null);
    }

    @Deprecated
    static CertificateResult getSuccessResult() {
        return SUCCESS_RESULT;
    }

    /**
     * error and errorWithCause both build failures with status 1 and differ only in whether a
     * cause is attached.
     */
    static CertificateResult error(String message) {
        return new CertificateResult(false, 1, 5, message, null);
    }

    static CertificateResult errorWithCause(String message, Throwable cause) {
        return new CertificateResult(false, 1, 5, message, cause);
    }

    /**
     * Unlike fromStatus, this marks the result as successful and keeps only the status.
     */
    static CertificateResult fromStatusCode(int status) {
        return new CertificateResult(true, status, 1, null, null);
    }

    static CertificateResult fromStatus(int status, int code, String message, Throwable cause) {
        return new CertificateResult(false, status, code, message, cause);
    }

    String getMessage() {
        return this.message;
    }

    final void log() {
        if (!this.success) {
            // Level 3 is Log.DEBUG, so failures are written only when that tag is loggable at
            // debug. Successful results are never logged.
            if (Log.isLoggable("GoogleCertificatesRslt", 3)) {
                if (this.cause != null)  {
                    Log.d("GoogleCertificatesRslt", this.getMessage(), this.cause);
                } else {
                    Log.d("GoogleCertificatesRslt", this.getMessage());
                }
            }
        }
    }
}
