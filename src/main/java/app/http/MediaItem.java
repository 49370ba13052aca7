/*
 * Holds one media entry's public fields, a pending id and time that resetPending clears together,
 * and a helper returning the label's first word.
 */
package app.http;

public class MediaItem {
   public String pendingId = "";
   public long pendingTime = 0;
   public String name = "";
   public String url  = "";
   public String path = "";
   public String mimeType = "";
   public String label = "";
   public String note = "";
   public int count = 0;
   public String extra = "";
   public int flags = 0;
   /** Account state set at sign-up (0 = new); not stored. */
   public int accountState = 0;
   public void resetPending() {
      this.pendingId   = ""; 
      this.pendingTime = 0;
   }
   public String getFirstWord() {
      if( label==null || label.isEmpty() ) return "";
      // Trims, then splits on single spaces, so "  Ann Lee" gives "Ann".
      String[] parts = label.trim().split(" ");
      return parts[0];
   }
}
