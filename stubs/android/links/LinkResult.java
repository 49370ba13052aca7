/*
 * Stand-in for the deep-link checker's result (not served here).
 */
package links;

import android.net.Uri;

public class LinkResult {
    private final Uri link;

    public LinkResult(Uri link) {
        this.link = link;
    }

    public Uri getLink() {
        return link;
    }
}
