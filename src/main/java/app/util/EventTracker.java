/*
 * Counts app events and reports coin actions, driven by in-process broadcasts. After register, the
 * receiver starts an EventCountTask for "recordEvent" or a CoinActionTask for "recordCoinAction",
 * but only once the user and device id are known. Event counts persist in trackingState as
 * "lastUploadSeconds~count0:_count1:_..." and are sent AES-encrypted at most every three minutes,
 * or at once for event ids 15 to 19. Coin actions are rate-limited per code through
 * AppUtils.coinEarningTimestamps before a single encrypted POST.
 */
package app.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Base64;

import app.http.HttpRequests;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class EventTracker {
	/**
	 * Shared by all instances. Every change is saved through SettingsStore.saveStatsParameters.
	 */
	public static String trackingState = "";
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			String action = intent.getAction();

			// Broadcasts that arrive while any of these three values is empty are dropped, not
			// queued.
			if (AppUtils.currentUser.pendingId.length() != 0 && AppUtils.currentUser.name.length() != 0 && AppUtils.deviceId.length() != 0) {
				if (action.equals("recordEvent")) {
					(new EventCountTask()).execute(new String[] {intent.getStringExtra("eventType")});
				} else if (action.equals("recordCoinAction")) {
					(new CoinActionTask()).execute(new String[] {intent.getStringExtra("actionCode")});
				}
			}
		}
	};

	public void unregister(Context act) {
		LocalBroadcastManager.getInstance(act).unregisterReceiver(receiver);
	}
	
	/**
	 * unregister needs this same receiver instance, so register and unregister must be called on
	 * the same EventTracker.
	 */
	public void register(Context act) {
		IntentFilter filter = new IntentFilter();
		filter.addAction("recordEvent");
		filter.addAction("recordCoinAction");
		LocalBroadcastManager.getInstance(act).registerReceiver(receiver, filter);
	}
	
	private class EventCountTask extends BackgroundTask {
		@Override
		public Object doInBackground(Object... params) {
			return countEvent((String[]) params);
		}
		
		public Void countEvent(String... codes) {

			int evtId = AppUtils.parseIntInRange(codes[0], -1, 0, Integer.MAX_VALUE);

			long curTime = (new Date()).getTime() / 1000;
			long lastUpload = 0;
			ArrayList<String> eventCounters = new ArrayList<String>();
			
			// An empty state splits into one empty part, so the counter list starts empty.
			String[] parts = trackingState.split("~");
			
			if (parts.length >= 1) {
				lastUpload = AppUtils.parseLongOrDefault(parts[0], 0, 0, Long.MAX_VALUE);
				if (parts.length >= 2) {
					String[] counters = parts[1].split(":_");
					for (String counter: counters) {
						eventCounters.add(counter);
					}
				}
			}
			
			// Pads with zeros up to the event id. For example, counters [3, 0] and id 3 become [3,
			// 0, 0, 0], and after the increment the stats string is "3:_0:_0:_1".
			while (eventCounters.size() <= evtId) {
				eventCounters.add("0");
			}
			
			int newCount = AppUtils.parseIntInRange(eventCounters.get(evtId), 0, 0, Integer.MAX_VALUE) + 1;
			eventCounters.set(evtId, "" + newCount);
			parts = eventCounters.toArray(new String[eventCounters.size()]);

			String stats = TextUtils.join(":_", parts);
			
			// Saved before any upload, so the new count survives a failed send.
			trackingState = lastUpload + "~" + stats;
			SettingsStore.saveStatsParameters();
			
			boolean isPurchase = (evtId >= 15 && evtId <= 19);
			
			// More than 180 seconds must pass since the stored upload time. For example,
			// lastUpload 1000 and curTime 1150 skip the upload unless the id is 15 to 19.
			if (isPurchase || ((curTime - lastUpload) > (3 * 60)) ) {
				// Only the first 16 characters are used as AES key material. This call sits
				// outside the try, so a shorter string throws out of the task.
				String secretKey = AppUtils.getKey(3).substring(0, 16);
				String data = curTime + "~" + AppUtils.currentUser.name + "~" + AppUtils.deviceId + "~" + stats;
				
				try {
					Cipher eventTrackingCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
					// CBC needs a 16-byte IV or init throws, and the empty catch then skips the
					// whole upload.
					byte[] ivBytes = AppUtils.ivSeed(AppUtils.KeyColor.ORANGE).getBytes("UTF8");
					IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);

					SecretKeySpec secretKeySpec = new SecretKeySpec(secretKey.getBytes("UTF8"), "AES");
					eventTrackingCipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivSpec);
					byte[] eventData = eventTrackingCipher.doFinal(data.getBytes("UTF8"));
					String eventToken = AppUtils.urlEncode(Base64.encodeToString(eventData, Base64.DEFAULT));

					// The upload time advances before the request. A failed request keeps the
					// counts but delays the next upload another three minutes, unless an id from
					// 15 to 19 arrives.
					trackingState = curTime + "~" + stats;
					SettingsStore.saveStatsParameters();

					String eventTrackingUrl = "https://" + AppUtils.serverHost + "/s/a.x?e=" + eventToken;
					String contents = HttpUtil.fetchBody(eventTrackingUrl);
					HashMap<String, String> eventTrackingResponse = AppUtils.parseResponse(contents);
					// A non-empty "s" value clears every counter and keeps only the upload time.
					if (eventTrackingResponse.containsKey("s") && ! "".equals(eventTrackingResponse.get("s"))) {
						trackingState = curTime + "~";
						SettingsStore.saveStatsParameters();
					}
				} catch (Exception e) { }
			}
			
			return null;
		}
	}
	
	private class CoinActionTask extends BackgroundTask {
		@Override
		public Object doInBackground(Object... params) {
			return recordCoinAction((String[]) params);
		}
		
		public Void recordCoinAction(String... actionCodes) {
			String actionCode = actionCodes[0];

			// value is coins::limitInHours
			HashMap<String, String> coinCodes = new HashMap<String, String>();
			coinCodes.put("pst", "10::24"); // once per day
			coinCodes.put("cnt", "5::1"); // once per hour
			coinCodes.put("rev", "5::1"); // once per hour
			coinCodes.put("shr", "20::24"); // once per day
			coinCodes.put("app", "100::-1"); // one time
			coinCodes.put("em1", "1500::-1"); // one time
			coinCodes.put("e12", "1500::-1"); // one time
			coinCodes.put("emX", "1500::-1"); // one time

			// Codes missing from the table do nothing.
			if (coinCodes.containsKey(actionCode)) {
				String coinCodeParams = coinCodes.get(actionCode);
				String[] coinCodeParamParts = coinCodeParams.split("::");
				if (coinCodeParamParts.length != 2) {
					return null;
				}
				
				int coins = AppUtils.parseIntInRange(coinCodeParamParts[0], 0, 0, 3000);
				// -1 marks a one-time code. Other limits become seconds below; for example, "cnt"
				// gives 5 coins and 3600 seconds.
				int limitHours = AppUtils.parseIntInRange(coinCodeParamParts[1], 1, -1, 24);
				long limitInSeconds;
				if (limitHours < 0) {
					limitInSeconds = -1;
				} else {
					limitInSeconds = limitHours * 3600;
				}
				
				long curTime = System.currentTimeMillis() / 1000;

				boolean update = false;
				if (AppUtils.coinEarningTimestamps.containsKey(actionCode)) {
					long prevTime = AppUtils.parseLongOrDefault((String) AppUtils.coinEarningTimestamps.get(actionCode), 0, 0, Long.MAX_VALUE);
					// A one-time code that is already recorded never sends again. A limited code
					// passes once the gap reaches the limit: 1800 seconds after a "cnt" it is
					// skipped, and 3600 seconds after it is sent.
					if (limitInSeconds >= 0 && (curTime - prevTime) >= limitInSeconds) {
						update = true;
					}
				} else {
					update = true;
				}
				
				if (update) {
					// Stored before sending, so a failed POST still uses up the window.
					AppUtils.coinEarningTimestamps.put(actionCode, "" + curTime);
					SettingsStore.saveCoinEarningTimestamps();

					String secretKey = AppUtils.decodeSecret(AppUtils.getKey(1), false).substring(0, 16);
					// The coin amount comes from the table above, not from the broadcast.
					String data = AppUtils.currentUser.name + "~=#:~" + AppUtils.deviceId + "~=#:~" + actionCode + "~=#:~" + coins;

					try {
						Cipher eventTrackingCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
						byte[] ivBytes = AppUtils.decodeSecret(AppUtils.ivSeed(AppUtils.KeyColor.BLUE), false).getBytes("UTF8");
						IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);

						SecretKeySpec secretKeySpec = new SecretKeySpec(secretKey.getBytes("UTF8"), "AES");
						eventTrackingCipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivSpec);
						byte[] eventData = eventTrackingCipher.doFinal(data.getBytes("UTF8"));
						String eventToken = AppUtils.urlEncode(Base64.encodeToString(eventData, Base64.DEFAULT));

						String eventTrackingUrl = "https://" + AppUtils.serverHost + "/c/e.php";
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("e", eventToken);
						String contents = HttpRequests.request("POST", eventTrackingUrl, params);

						if (contents.trim().startsWith("cc:")) {
							AppUtils.parseIntInRange(contents.trim().replace("cc:", ""), 0, 0, Integer.MAX_VALUE);
						}
					} catch (Exception e) { }
				}
			}
			
			return null;
		}
	}
}
