/*
 * Bridges local broadcasts to the coins server. A receiver registered for the CoinsServerRequest
 * and CpaServerRequest actions starts one background thread per request. That thread encrypts or
 * embeds fields of AppUtils.currentUser, calls the server over HTTPS, and reports balance and
 * spending outcomes as a CoinsServerResponse local broadcast with responseType and responseMessage
 * extras. register must run before requests are sent, and unregister needs a context reaching the
 * same LocalBroadcastManager; because threads are not pooled, concurrent requests may finish in
 * any order.
 */
package app.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Base64;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.http.HttpRequests;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

@SuppressWarnings("unchecked")
public class CoinsServerBridge {

    /**
     * Local broadcasts arrive on the main thread, so the receiver only reads extras and hands
     * network work to a new thread.
     */
    private BroadcastReceiver requestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
                if (action.equals("CoinsServerRequest")) {
                    String requestType = intent.getStringExtra("requestType");
                    String params = intent.getStringExtra("parameters");
                    // Only getCoinsBalance and coinsSpent are handled; other request types get no
                    // response.
                    if (requestType.equals("getCoinsBalance")) {
                                requestCoinsBalance(context, params);
                    } else if (requestType.equals("coinsSpent")) {
                                requestSpendCoins(context, params);
                }
            } else if (action.equals("CpaServerRequest")) {
                String requestType = intent.getStringExtra("requestType");
                intent.getStringExtra("parameters");
                // Email validation sends no response broadcast; its result only updates
                // currentUser and the saved session.
                if (requestType.equals("checkEmailValidation")) {
                    startEmailCheck();
                }
            }
        }
    };

    private void queryCoinsBalance(Context context, String extra) {
        String result = "";
        // The first 16 characters of the decoded secret form the AES key, which is a 128-bit key
        // when those characters are single-byte in UTF-8.
        String key = AppUtils.decodeSecret(AppUtils.getKey(1), false).substring(0, 16);
        String s = "0";
        // The x flag becomes 1 in the plaintext and also routes the reply to x-balance instead of
        // balance.
        if ("x".equals(extra)) {
            s = "1";
        }
        // The fields go in the order name, extra and flag, joined by AppUtils.fieldSeparator.
        String text = AppUtils.currentUser.name + AppUtils.fieldSeparator + AppUtils.currentUser.extra + AppUtils.fieldSeparator + s;
        String url = "https://" + AppUtils.serverHost + "/c/r.php";
        try {
            // Encrypts with AES in CBC mode with PKCS5 padding, Base64-encodes and url-encodes the
            // ciphertext, then posts it as the single form field e.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec ivParameterSpec =
                    new IvParameterSpec(AppUtils.decodeSecret(AppUtils.ivSeed(AppUtils.KeyColor.BLUE), false)
                            .getBytes("UTF8"));
            SecretKeySpec secretKey =
                    new SecretKeySpec(key.getBytes("UTF8"), "AES");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
            byte[] res = cipher.doFinal(text.getBytes("UTF8"));
            String e = Base64.encodeToString(res, Base64.DEFAULT);
            e = AppUtils.urlEncode(e);
            HashMap params = new HashMap();
            params.put("e", e);
            result = HttpRequests.request("POST", url, params);
            result = result.trim();
        } catch (Exception e) {
        }
        // Any exception leaves result empty, and the empty string is still broadcast as the
        // balance.
        if ("x".equals(extra)) {
            sendResponse("x-balance", result, context);
        }
        else{
            sendResponse("balance", result, context);
        }
    }

    private void requestCoinsBalance(Context context, String extra) {
        // Network calls must stay off the main thread, so each request gets a thread of its own.
        Thread thread = new Thread(() -> fetchBalance(context, extra));
        thread.start();
    }

    private void sendCoinsSpent(Context context, String extra) {
        // Both the pending id and the user name must be set, otherwise failure is reported before
        // any network call.
        if (AppUtils.currentUser.pendingId.length() == 0
                || AppUtils.currentUser.name.length() == 0) {
            sendResponse("failed", "failedObtainingAccountIdForPurchasing", context);
            return;
        }
        // Unlike the balance request, the fields carry u= and k= prefixes, and the caller's
        // parameters are appended unchanged.
        String text = "u=" +
                AppUtils.currentUser.name + AppUtils.fieldSeparator + "k="
                + AppUtils.currentUser.extra + AppUtils.fieldSeparator + extra;
        String key = AppUtils.decodeSecret(AppUtils.getKey(1), false).substring(0, 16);
        String result = "";
        String url = "https://" + AppUtils.serverHost + "/c/s.php";
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec ivParameterSpec =
                    new IvParameterSpec(AppUtils.decodeSecret(AppUtils.ivSeed(AppUtils.KeyColor.BLUE), false)
                            .getBytes("UTF8"));
            SecretKeySpec secretKey =
                    new SecretKeySpec(key.getBytes("UTF8"), "AES");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
            byte[] res = cipher.doFinal(text.getBytes("UTF8"));
            String e = Base64.encodeToString(res, Base64.DEFAULT);
            e = AppUtils.urlEncode(e);
            HashMap params = new HashMap();
            params.put("e", e);
            result = HttpRequests.request("POST", url, params);
            result = result.trim();
        } catch (Exception e) {
        }
        // Only a reply starting with s: counts as success and is forwarded whole; errors and empty
        // replies become failedRecordingSpentCoins.
        if (result.startsWith("s:")){
            sendResponse("topPostingFinished", result, context);
        }
        else{
            sendResponse("failed", "failedRecordingSpentCoins", context);
        }
    }

    private void requestSpendCoins(Context context, String extra) {
        Thread thread = new Thread(() -> recordSpent(context, extra));
        thread.start();
    }


    private void sendResponse(String type, String value, Context context) {
        // Every outcome uses this one action, and receivers tell outcomes apart by responseType.
        Intent broadcast = new Intent("CoinsServerResponse");
        broadcast.putExtra("responseType", type);
        broadcast.putExtra("responseMessage", value);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }

    private void fetchBalance(Context context, String extra) {
        queryCoinsBalance(context, extra);
    }

    private void recordSpent(Context context, String extra) {
        sendCoinsSpent(context, extra);
    }

    private void runEmailCheck() {
        checkEmailValidation();
    }

    private void checkEmailValidation() {
        // All four user fields must be non-empty, otherwise nothing is requested or saved.
        if (
                AppUtils.currentUser.path.length() == 0 ||
                        AppUtils.currentUser.mimeType.length() == 0 ||
                        AppUtils.currentUser.name.length() == 0 ||
                        AppUtils.currentUser.extra.length() == 0) {
            return;
        }
        // The current time in seconds is appended as t, so each request url differs.
        long t =  System.currentTimeMillis() / 1000L;
        String url = "https://" + AppUtils.serverHost + "/a/evi.x?u=" + AppUtils.currentUser.name + "&k="
                + AppUtils.currentUser.extra + "&t=" + t;
        String result = HttpUtil.fetchBody(url);
        // Only a reply starting with v:1 sets count to 1 and persists the session; any other reply
        // changes nothing.
        if (result.startsWith("v:1")) {
            AppUtils.currentUser.count = 1;
            SettingsStore.saveCproSession();
        }
    }

    private void startEmailCheck() {
        Thread thread = new Thread(() -> runEmailCheck());
        thread.start();
    }

    public void unregister(Context context){
        LocalBroadcastManager.getInstance(context).unregisterReceiver(requestReceiver);
    }

    public void register(Context context){
        IntentFilter filter = new IntentFilter();
        filter.addAction("CoinsServerRequest");
        filter.addAction("CpaServerRequest");
        LocalBroadcastManager.getInstance(context).registerReceiver(requestReceiver, filter);
    }

}
