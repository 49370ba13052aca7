/*
 * Defines a final checked exception carrying no message or cause.
 */
package unnamed;

public final class CancelSignalException extends Exception {

    public CancelSignalException() {
        super();
    }

}
