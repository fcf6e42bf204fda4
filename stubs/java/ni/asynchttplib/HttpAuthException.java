/* Stand-in for the HTTP library's refused-login error (HTTP 401). */
package ni.asynchttplib;

public class HttpAuthException extends Exception {
    public HttpAuthException(String message) {
        super(message);
    }
}
