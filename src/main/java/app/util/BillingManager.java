/*
 * Runs the in-app coin purchase flow. init builds the shared billing client and connects, and a
 * successful connection queries owned in-app purchases. Both that query and new-purchase callbacks
 * feed processPurchases, which encodes each coin-pack purchase, caches it by order id in the two
 * static maps and sends it encrypted to the server through PurchaseVerifyTask. An accepted reply
 * leads to acknowledgePurchase, which acknowledges, then consumes, then starts
 * PurchaseCompleteTask. Results reach the UI only as local broadcasts on appContext, so appContext
 * must be set before any callback fires.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.http.HttpRequests;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;

public class BillingManager {

	/**
	 * Background step that submits one encoded purchase for verification; doInBackground expects
	 * the one-element String array built in processPurchases.
	 */
	public static class PurchaseVerifyTask extends BackgroundTask {
		@Override public Object doInBackground(Object[] in) { return verifyWithServer((String[])in); }
		@Override public void onPostExecute(Object result) { handleResult((String) result); }
		public String verifyWithServer(String... params) {
			String purchaseData = params[0];
			String finalResult = "", uri;
			// Without a user session the request is refused before any network call, and the error
			// string is later posted as a message by handleResult.
			if ((AppUtils.currentUser.pendingId.length() == 0) || (AppUtils.currentUser.name.length() == 0)) return "error::Please login to your cPro account to complete your purchase.";
			// The request is the user fields followed by the getPurchaseData string, joined with
			// AppUtils.fieldSeparator, then AES-CBC encrypted, Base64 encoded and URL-encoded into
			// the e parameter.
			String plaintextRequest = "u=" + AppUtils.currentUser.name + AppUtils.fieldSeparator
					+ "k=" + AppUtils.currentUser.extra + AppUtils.fieldSeparator
					+ purchaseData;
			String strKey = AppUtils.decodeSecret(AppUtils.getKey(1), false).substring(0, 16);
			try {
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				String strIV = AppUtils.decodeSecret(AppUtils.ivSeed(AppUtils.KeyColor.BLUE), false);
				IvParameterSpec iv = new IvParameterSpec(strIV.getBytes("UTF8"));
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(strKey.getBytes("UTF8"), "AES"), iv);
				String encrypted = Base64.encodeToString(cipher.doFinal(plaintextRequest.getBytes("UTF8")), Base64.DEFAULT);
				encrypted = AppUtils.urlEncode(encrypted);
				HashMap<String, String> requestParams = new HashMap<>();
				uri = "https://" + AppUtils.serverHost + "/c/p1n.php";
				requestParams.put("e", encrypted);
				// The package name is sent in clear beside the encrypted body.
				requestParams.put("p", appContext.getPackageName());
				finalResult = HttpRequests.request("POST", uri, requestParams).trim();
			} catch (Exception ex) { }
			// Any exception leaves finalResult empty, so every failure, like any reply without the
			// p1:ok: prefix, collapses into the same retry message.
			if (finalResult.startsWith("p1:ok:")) return finalResult;
			return "error::Server not responding. Please try again in a few minutes.";
		}
		public void handleResult(String result) {
			if (result.startsWith("error")) { postMessage(result); return; }
			// What follows the prefix is an encoded order id; after AppUtils.decode it must match
			// a key stored by processPurchases, otherwise nothing is acknowledged.
			String orderId = result.replace("p1:ok:", "");
			orderId = AppUtils.decode(orderId);
			Purchase origPurchase = (Purchase)pendingPurchases.get(orderId);
			if (origPurchase != null) acknowledgePurchase(origPurchase);
		}
	}
	/**
	 * Second server step, started only from the consume callback in acknowledgePurchase; it
	 * reports the consumed purchase and expects the new coin balance back.
	 */
	public static class PurchaseCompleteTask extends BackgroundTask {
		@Override public Object doInBackground(Object[] in) { return requestCompletion((String[])in); }
		@Override public void onPostExecute(Object result) { handleCompletion((String) result); }
		public String requestCompletion(String... params) {
			String purchaseData = params[0];
			String finalResult = "", uri, strResponse;
			// Unlike verification, no logged-in check is made here, and only the encrypted e
			// parameter is posted, to a different endpoint.
			String plaintextRequest = "u=" + AppUtils.currentUser.name + AppUtils.fieldSeparator
					+ "k=" + AppUtils.currentUser.extra + AppUtils.fieldSeparator
					+ purchaseData;
			String strKey = AppUtils.decodeSecret(AppUtils.getKey(1), false).substring(0, 16);
			try {
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				String strIV = AppUtils.decodeSecret(AppUtils.ivSeed(AppUtils.KeyColor.BLUE), false);
				IvParameterSpec iv = new IvParameterSpec(strIV.getBytes("UTF8"));
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(strKey.getBytes("UTF8"), "AES"), iv);
				String encrypted = Base64.encodeToString(cipher.doFinal(plaintextRequest.getBytes("UTF8")), Base64.DEFAULT);
				encrypted = AppUtils.urlEncode(encrypted);
				HashMap<String, String> requestParams = new HashMap<>();
				uri = "https://" + AppUtils.serverHost + "/c/p2.php";
				requestParams.put("e", encrypted);
				finalResult = HttpRequests.request("POST", uri, requestParams).trim();
			} catch (Exception ex) { }
			// A reply p2:250:text becomes ok::250:text; anything else, including the empty result
			// after an exception, becomes the error message.
			if (finalResult.startsWith("p2:")) strResponse = "ok::" + finalResult.replace("p2:", "");
			else strResponse = "error::Server not responding. Please try again in a few minutes.";
			return strResponse;
		}
		public void handleCompletion(String result) {
			if (result.startsWith("error")) postMessage(result);
			else {
				// Exactly two colon-separated fields are required: ok::250:text gives 250 and
				// text, while a message containing a colon gives more parts and no broadcast is
				// sent.
				String[] parts = result.replaceFirst("ok::", "").split(":");
				if (parts.length == 2) {
					String newBalance = parts[0];
					String strMessage = parts[1];
					strMessage = AppUtils.decode(strMessage);
					// Receivers of CompletedPurchase get the balance as a String extra, not a
					// number.
					Intent i = new Intent("CompletedPurchase");
					i.putExtra("updatedBalance", newBalance);
					LocalBroadcastManager.getInstance(appContext).sendBroadcast(i);
				}
			}
		}
	}

	public BillingManager(Context context) {
		appContext = context;
	}

	/**
	 * Static state shared by all tasks and callbacks; both maps are keyed by Purchase.getOrderId
	 * and are only ever added to here, so entries stay for the life of the process.
	 */
	public static Context appContext;
	public static HashMap pendingPurchaseData = new HashMap();
	public static HashMap pendingPurchases = new HashMap();
	
	/**
	 * Returns empty for a null purchase or any product outside the three known coin packs, looking
	 * only at the first product id. For coin_pack_2 with a purchase time of 12345678 ms the fields
	 * are n=350 and t=12345, plus order id, token and product id.
	 */
	public static String getPurchaseData(Purchase p) {
		if (p == null) return "";
		int coinBalance = 0;
		ArrayList<String> skus = p.getProducts();
		if (!skus.get(0).startsWith("coin_pack")) return "";
		String sku = (String) p.getProducts().get(0);
		if (sku.equals("coin_pack_1")) coinBalance = 100;
		else if (sku.equals("coin_pack_2")) coinBalance = 350;
		else if (sku.equals("coin_pack_3")) coinBalance = 1500;
		if (coinBalance == 0) return "";
		long purchaseTime = (long)(p.getPurchaseTime() / 1000);
		String purchaseToken = p.getPurchaseToken();
		String orderId = p.getOrderId();
		String s = "n=" + coinBalance
				+ AppUtils.fieldSeparator + "o=" + orderId
				+ AppUtils.fieldSeparator + "t=" + purchaseTime
				+ AppUtils.fieldSeparator + "x=" + purchaseToken
				+ AppUtils.fieldSeparator + "p=" + sku;
		return s;
	}

	private static void handlePurchases(BillingResult billingResult, List<Purchase> purchases) { processPurchases(purchases); }

	/**
	 * Receives purchases made while the app runs; response code 0 is the library's OK, and an OK
	 * with no purchase list sends PurchasesChecked instead.
	 */
	public static PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
		@Override
		public void onPurchasesUpdated(BillingResult billingResult, List purchases) {
			int responseCode = billingResult.getResponseCode();
			if (responseCode == 0) { if (purchases != null) processPurchases(purchases); else { Intent i = new Intent("PurchasesChecked"); LocalBroadcastManager.getInstance(appContext).sendBroadcast(i); } } else postMessage("error::Unable to connect to Google Play Billing.");
		}
	};

	/**
	 * Purchases whose encoding is empty are skipped without being cached; each remaining one
	 * starts its own verification task, so three coin packs give three separate server requests.
	 */
	public static void processPurchases(List<Purchase> purchases) {
		if ((purchases == null) || (purchases.size() == 0)) return;
		for (Purchase p : purchases) {
			String saveData = getPurchaseData(p);
			if ("".equals(saveData)) continue;
			pendingPurchaseData.put(p.getOrderId(), saveData);
			pendingPurchases.put(p.getOrderId(), p);
			new PurchaseVerifyTask().execute(new String[] { saveData });
		}
	}

	/**
	 * Picks up purchases already owned, such as ones not yet consumed, and routes them through the
	 * same processPurchases path.
	 */
	public static void queryInAppPurchases() {
		QueryPurchasesParams queryPurchaseParams = QueryPurchasesParams.newBuilder().setProductType("inapp").build();
		AppUtils.billingClient.queryPurchasesAsync(queryPurchaseParams, (b, purchases) -> handlePurchases(b, purchases));
	}

	/**
	 * Must run before any other static billing call, since they all use AppUtils.billingClient.
	 */
	public static void init(Context context) {
		AppUtils.billingClient = BillingClient.newBuilder(context).setListener(purchasesUpdatedListener).enablePendingPurchases().build();
		ensureConnected();
	}

	private static void retryConnect() { ensureConnected(); }
	/**
	 * While an attempt is in flight, further calls re-check every 250 ms on the main looper until
	 * either listener callback clears the flag, after which each waiting caller starts its own
	 * connection attempt.
	 */
	public static void ensureConnected() {
		if (AppUtils.billingConnecting) { Handler h = new Handler(Looper.getMainLooper()); h.postDelayed(() -> retryConnect(), 250); return; }
		AppUtils.billingConnecting = true;
		AppUtils.billingClient.startConnection(new BillingClientStateListener() {
			// A successful setup immediately queries owned purchases; the flag is cleared after
			// either outcome.
			@Override public void onBillingSetupFinished(BillingResult hr) { if (hr.getResponseCode() == 0) queryInAppPurchases(); else postMessage("error::Unable to connect to Google Play Billing."); AppUtils.billingConnecting = false; }
			@Override public void onBillingServiceDisconnected() { AppUtils.billingConnecting = false; postMessage("error::Unable to connect to Google Play Billing."); }
		});
	}

	/**
	 * Acts only on purchases in state 1, the library's PURCHASED, that are not yet acknowledged,
	 * so pending or already acknowledged purchases are left alone.
	 */
	public static void acknowledgePurchase(Purchase purchase) {
		if ((purchase.getPurchaseState() == 1) && !purchase.isAcknowledged()) {
			AcknowledgePurchaseParams ackParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
			AppUtils.billingClient.acknowledgePurchase(ackParams, new AcknowledgePurchaseResponseListener() {
				@Override
				public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
					// Consumption is requested from the acknowledge callback so the coin pack can
					// be bought again; the completion step runs only when consumption returns code
					// 0.
					ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
					AppUtils.billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
						@Override
						public void onConsumeResponse(BillingResult _br, String purchaseToken) {
							if ((_br == null) || (_br.getResponseCode() != 0)) return;
							String coinData = (String)pendingPurchaseData.get(purchase.getOrderId());
							// Re-encodes the purchase when the cache holds nothing for its order
							// id.
							if ((coinData == null) || ("".equals(coinData))) coinData = getPurchaseData(purchase);
							new PurchaseCompleteTask().execute(new String[] { coinData });
						}
					});
				}
			});
		}
	}

	/**
	 * Builds one inapp product entry per id in AppUtils.productIds and passes the async result
	 * straight to the caller's listener.
	 */
	public static void queryProductDetails(ProductDetailsResponseListener productDetailsResponseListener) {
		ArrayList<QueryProductDetailsParams.Product> products = new ArrayList<>();
		for (String productId : ((ArrayList<String>)AppUtils.productIds)) {
			products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType("inapp").build());
		}
		QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(products).build();
		AppUtils.billingClient.queryProductDetailsAsync(queryProductDetailsParams, productDetailsResponseListener);
	}

	/**
	 * Posting to the main looper lets billing callbacks and background tasks send InAppMessage
	 * broadcasts from any thread; messages keep their error:: prefix for the receiver.
	 */
	public static void postMessage(String msg) { Handler h = new Handler(Looper.getMainLooper()); h.post(() -> broadcastMessage(msg)); }
	private static void broadcastMessage(String msg) { Intent i = new Intent("InAppMessage"); i.putExtra("message", msg); LocalBroadcastManager.getInstance(appContext).sendBroadcast(i); }
}
