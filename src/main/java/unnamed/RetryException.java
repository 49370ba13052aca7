/*
 * Defines a final checked exception carrying no message or cause.
 */
package unnamed;

public final class RetryException extends Exception {

    public RetryException() {
        super();
    }

}
