/*
 * Mutable record for one photo entry. It has only public fields with defaults: a download state
 * starting at IMG_NEEDED, flags, sizes, counters and a raw tags list. There are no methods, so
 * callers read and write fields directly.
 */
package app.util;

import java.util.ArrayList;

public class PhotoItem {
	public DownloadState state = DownloadState.IMG_NEEDED;
	public String label = "";
	public long timestamp = 0;
	public int count = 0;
	public String title = "";
	public String caption = "";
	public boolean visible = false;
	public boolean enabled = true;
	public boolean cacheable = true;
	public String path = "";
	public int width = 0, height = 0;
	public int index = 0;
	public int retries = 0;
	public ArrayList tags = new ArrayList();
	
	public enum DownloadState {
		IMG_NEEDED, IMG_DOWNLOADING, DOWNLOAD_COMPLETE
	}
}
