/*
 * Handles every link loaded in a WebView on behalf of an activity. Mailto links become a
 * send-email intent whose body gains a signature and device details, and tel links open the
 * dialer. Anything else is loaded back into the same WebView. The method returns true in every
 * branch, so the WebView never performs the navigation itself.
 */
package app.res;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.util.AppUtils;

public class IntentLinkClient extends WebViewClient {

    public IntentLinkClient(Activity activity) {
        this.activity = activity;
        packageName = activity.getPackageName();
    }

    public Activity activity;
    String packageName;

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();

        if (url.startsWith("mailto:")) {
            MailTo mailTo = MailTo.parse(url);
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            // EXTRA_EMAIL takes an array, so the single parsed recipient is wrapped in one.
            String[] to = {mailTo.getTo()};
            String subject = mailTo.getSubject();
            // A missing body becomes "" so that the replaceAll call below has a string to work on.
            String body = mailTo.getBody() != null ? mailTo.getBody() : "";
            emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            String versionString = "";
            try {
                // If the package lookup fails, the version stays "".
                versionString = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                // ignore, set versionString to ""
            }
            String appNormalName = "cPro";
            // Only URLs containing "cpro.android" get the version suffix and, when
            // AppUtils.paidVersion is set, the Premium word; other mail links carry just the bare
            // app name.
            if (url.contains("cpro.android")) {
                if (AppUtils.paidVersion) appNormalName += " Premium";
                appNormalName += " version " + versionString;
            }
            String deviceSpecs = "Android: " + AppUtils.getAndroidInfo(activity) + "\n" +
                    "iPhone: " + AppUtils.iphoneInfo;
            // The bracket is escaped because replaceAll takes a regex. Each "[please specify" is
            // pushed down by two blank lines, and a "--" signature block follows the body.
            String textBody =
                    body.replaceAll("\\[please specify", "\n\n[please specify") +
                    "\n\n--" +
                    "\nSent from " + appNormalName +
                    "\n\n" + deviceSpecs + "\n\n";
            if (url.contains("cpro.android")) textBody += Build.MANUFACTURER + " " + Build.MODEL + " / Android " + Build.VERSION.RELEASE;
            emailIntent.putExtra(Intent.EXTRA_TEXT, textBody);
            // The message/rfc822 type limits the handlers offered to ones that send email.
            emailIntent.setType("message/rfc822");
            try {
                // If no app can handle the intent, the exception is swallowed and the click does
                // nothing.
                activity.startActivity(emailIntent);
            } catch (android.content.ActivityNotFoundException ex) {
                // ignore;
            }
        } else if (url.startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                // ignore
            }
        } else {
            // Other schemes are still reported as handled after being loaded into the same view.
            view.loadUrl(url);
        };

        return true;
    }
}
