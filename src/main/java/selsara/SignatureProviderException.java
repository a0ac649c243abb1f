/*
 * Checked exception that takes its message from the wrapped cause and keeps it as cause.
 */
package selsara;

public class SignatureProviderException extends Exception {

    public SignatureProviderException(Exception cause) {
        super(cause.getMessage(), cause);
    }
}
