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
import broadcast.LocalBroadcast;

@SuppressWarnings("unchecked")
public class CoinsServerBridge {

    private BroadcastReceiver requestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
                if (action.equals("CoinsServerRequest")) {
                    String requestType = intent.getStringExtra("requestType");
                    String params = intent.getStringExtra("parameters");
                    if (requestType.equals("getCoinsBalance")) {
                                requestCoinsBalance(context, params);
                    } else if (requestType.equals("coinsSpent")) {
                                requestSpendCoins(context, params);
                }
            } else if (action.equals("CpaServerRequest")) {
                String requestType = intent.getStringExtra("requestType");
                intent.getStringExtra("parameters");
                if (requestType.equals("checkEmailValidation")) {
                    startEmailCheck();
                }
            }
        }
    };

    private void queryCoinsBalance(Context context, String extra) {
        String result = "";
        String key = AppUtils.decodeString(AppUtils.getKey(1), false).substring(0, 16);
        String s = "0";
        if ("x".equals(extra)) {
            s = "1";
        }
        String text = AppUtils.account.userId + AppUtils.separator + AppUtils.account.userKey + AppUtils.separator + s;
        String url = "https://" + AppUtils.serverHost + "/c/r.php";
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec ivParameterSpec =
                    new IvParameterSpec(AppUtils.decodeString(AppUtils.getColorKey(AppUtils.ColorType.BLUE), false)
                            .getBytes("UTF8"));
            SecretKeySpec secretKey =
                    new SecretKeySpec(key.getBytes("UTF8"), "AES");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
            byte[] res = cipher.doFinal(text.getBytes("UTF8"));
            String e = Base64.encodeToString(res, Base64.DEFAULT);
            e = AppUtils.encodeParam(e);
            Map params = new HashMap();
            params.put("e", e);
            result = HttpRequests.request("POST", url, params);
            result = result.trim();
        } catch (Exception e) {
        }
        if ("x".equals(extra)) {
            sendResponse("x-balance", result, context);
        }
        else{
            sendResponse("balance", result, context);
        }
    }

    private void requestCoinsBalance(Context context, String extra) {
        Thread thread = new Thread(() -> fetchBalance(context, extra));
        thread.start();
    }

    private void sendCoinsSpent(Context context, String extra) {
        if (AppUtils.account.accountId.length() == 0
                || AppUtils.account.userId.length() == 0) {
            sendResponse("failed", "failedObtainingAccountIdForPurchasing", context);
            return;
        }
        String text = "u=" +
                AppUtils.account.userId + AppUtils.separator + "k="
                + AppUtils.account.userKey + AppUtils.separator + extra;
        String key = AppUtils.decodeString(AppUtils.getKey(1), false).substring(0, 16);
        String result = "";
        String url = "https://" + AppUtils.serverHost + "/c/s.php";
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec ivParameterSpec =
                    new IvParameterSpec(AppUtils.decodeString(AppUtils.getColorKey(AppUtils.ColorType.BLUE), false)
                            .getBytes("UTF8"));
            SecretKeySpec secretKey =
                    new SecretKeySpec(key.getBytes("UTF8"), "AES");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
            byte[] res = cipher.doFinal(text.getBytes("UTF8"));
            String e = Base64.encodeToString(res, Base64.DEFAULT);
            e = AppUtils.encodeParam(e);
            Map params = new HashMap();
            params.put("e", e);
            result = HttpRequests.request("POST", url, params);
            result = result.trim();
        } catch (Exception e) {
        }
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
        Intent broadcast = new Intent("CoinsServerResponse");
        broadcast.putExtra("responseType", type);
        broadcast.putExtra("responseMessage", value);
        LocalBroadcast.getInstance(context).sendBroadcast(broadcast);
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
        if (
                AppUtils.account.email.length() == 0 ||
                        AppUtils.account.password.length() == 0 ||
                        AppUtils.account.userId.length() == 0 ||
                        AppUtils.account.userKey.length() == 0) {
            return;
        }
        long t =  System.currentTimeMillis() / 1000L;
        String url = "https://" + AppUtils.serverHost + "/a/evi.x?u=" + AppUtils.account.userId + "&k="
                + AppUtils.account.userKey + "&t=" + t;
        String result = UrlFetcher.fetchBody(url);
        if (result.startsWith("v:1")) {
            AppUtils.account.emailValidated = 1;
            SessionStore.saveSessionInfo();
        }
    }

    private void startEmailCheck() {
        Thread thread = new Thread(() -> runEmailCheck());
        thread.start();
    }

    public void unregister(Context context){
        LocalBroadcast.getInstance(context).unregisterReceiver(requestReceiver);
    }

    public void register(Context context){
        IntentFilter filter = new IntentFilter();
        filter.addAction("CoinsServerRequest");
        filter.addAction("CpaServerRequest");
        LocalBroadcast.getInstance(context).registerReceiver(requestReceiver, filter);
    }

}
