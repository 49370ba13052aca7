/*
 * Blocking HTTP GET helpers that return a page as one string. The three short methods all end in
 * fetchWithRetries. It opens the URL, follows up to ten redirects by hand, reads the body line by
 * line, trimming each line and appending the separator, and pauses one second between failed
 * attempts. If every attempt fails it returns the literal "exception" rather than throwing, so
 * callers must check for that value.
 */
package app.util;

import android.os.StrictMode;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public abstract class HttpUtil {
	public static String fetchLines(String url) {
		return fetchWithSeparator(url, "", "\n");
	}

	public static String fetchBody(String url) {
		return fetchWithSeparator(url, "", "");
	}

	public static String fetchWithSeparator(String url, String agent, String separator) {
		return fetchWithRetries(url, agent, separator, 1);
	}

	public static String fetchWithRetries(String url, String agent, String separator, int retries) {
		// An agent containing "cPro." is replaced by a fixed mobile browser agent. An empty agent
		// sends no user-agent header.
		if (agent.contains("cPro.")) {
			agent = "Mozilla/5.0 (Linux; Android 5.0.2; Android SDK built for x86 Build/LSY66K) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/37.0.0.0 Mobile Safari/537.36";
		}

		String gotPath;
		final String path_original = url;
		// Keeps the scheme and host up to the first slash after them. A URL with no path does not
		// match and comes back unchanged.
		gotPath = url.replaceAll("(^\\S*?//[^/]+?)/\\S*?$", "$1");

		final String path_partial = gotPath.length() != 0 ? gotPath : path_original;
		final String path = url;

        // Applies a permit-all policy to the calling thread, which the blocking work below runs
        // on.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

		URL url_path = null;
		try {
			// A malformed URL leaves url_path null, so every attempt fails and the result is
			// "exception".
			url_path = new URL(path);
		} catch (MalformedURLException ex) { }

		String contents;

		boolean ok = false;
		boolean endof = false;
		int locationTries;
		
		final StringBuilder sb = new StringBuilder();

		BufferedReader bufferedReader = null;

		int count = 1;
		// count starts at 1, so retries is the total number of attempts. For example,
		// fetchWithSeparator passes 1, which means a single try.
		while (count <= retries && ! ok) {
			count++;

			try {
				HttpURLConnection huc = (HttpURLConnection) url_path.openConnection();

				// Caching is turned off unless the URL text contains "html".
				if (!url.contains("html")) {
					huc.setUseCaches(false);
				}

				huc.setRequestProperty("Connection", "close");
				if (agent.compareTo("") != 0) {
					huc.addRequestProperty("user-agent", agent);
				}

				huc.setConnectTimeout(90 * 1000);
				huc.setReadTimeout(180 * 1000);

				// follow up to 10 redirects by hand
				endof = false;
				// Each 3xx response swaps in a new connection for the next round. After ten rounds
				// the last connection is read, whatever its status.
				for (locationTries = 0; locationTries < 10 && !endof; locationTries++) {
					huc.setInstanceFollowRedirects(false);
					huc.connect();

					int response = huc.getResponseCode();

					if (response >= 300 && response < 400) {
						// A redirect without a Location header throws here and fails the attempt.
						final String location = huc.getHeaderField("Location").replaceAll(" ", "%20");
						String path_updated = location;

						// Protocol-relative locations get https. Bare paths get a leading slash
						// and are joined to the scheme and host taken from the original URL.
						if (path_updated.startsWith("//")) {
							path_updated = "https:" + path_updated;
						}

						if (!path_updated.startsWith("http")) {
							if (!path_updated.startsWith("/")) {
								path_updated = "/" + path_updated;
							}
							path_updated = path_partial + path_updated;
						}

						huc = (HttpURLConnection) new URL(path_updated).openConnection();

						if (!path.contains("html")) {
							huc.setUseCaches(false);
						}

						huc.setRequestProperty("Connection", "close");
						if (agent.compareTo("") != 0) {
							huc.addRequestProperty("user-agent", agent);
						}
						
						huc.setConnectTimeout(90 * 1000);
						huc.setReadTimeout(180 * 1000);
					} else {
						endof = true;
					}
				}

				// Error statuses make getInputStream throw, which counts as a failed attempt.
				InputStream ips = huc.getInputStream();
				InputStreamReader ipsr = new InputStreamReader(ips, "UTF-8");

				bufferedReader = new BufferedReader(ipsr, 8 * 1024);
				contents = "";

				while ((contents = bufferedReader.readLine()) != null) {
					// fetchLines ends every line with a newline, while fetchBody joins lines with
					// nothing between them.
					sb.append(contents.trim() + separator);
				}

				bufferedReader.close();
				ipsr.close();
				ips.close();

				huc.disconnect();
				ok = true;
			} catch (Exception ex) {
				ok = false;
			} finally {
				if (bufferedReader != null) {
					try {
						bufferedReader.close();
					} catch (Exception ignore) { }
				}
			}
			
			if (! ok && retries > 1) {
				// pause for a second
				try {
					Thread.sleep(1000);
				} catch (Exception ignore) { }
			}
		}
		
		if (! ok) {
			return "exception";
		}

		return sb.toString();
	}
}
