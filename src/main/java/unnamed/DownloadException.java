/*
 * Defines a final checked exception carrying no message or cause.
 */
package unnamed;

public final class DownloadException extends Exception {

    public DownloadException() {
        super();
    }

}
