/*
 * Turns each incoming push message's data map into up to three local broadcasts: a ShowGlobalAlert
 * popup, a MessageReceived with chat fields taken from params, and a DataMessageReceived for
 * silent messages. Every map key is optional, and missing ones leave empty strings or the default
 * title. Each broadcast fires only when its own keys and conditions are met, so one message can
 * trigger all three or none.
 */
package talmelia.pro.library;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util.AppUtils;

public class FcmListenerService extends FirebaseMessagingService {
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
	super.onMessageReceived(remoteMessage);
		remoteMessage.getFrom();

		Map<String, String> messageData = remoteMessage.getData();

		String alertTitle="New cPro Message";
		String alertText="";
		String startingParams="";
		String messageType="";
		String startingPoint="";
		String startingConfig="";
		String pingType="";
		boolean isDataMessage=false;

		if(messageData.containsKey("title")){
			alertTitle=messageData.get("title").toString();
		}
		if(messageData.containsKey("body")){
			alertText=messageData.get("body").toString();
		}
		if(messageData.containsKey("params")){
			startingParams=messageData.get("params").toString();
			// A params value of the form "message_type:X" yields X; for example, "message_type:7"
			// gives "7".
			if(startingParams.startsWith("message_type:")){
				messageType=startingParams.replaceFirst("message_type:","");
			}
		}
		if(messageData.containsKey("starting_point")){
			startingPoint=messageData.get("starting_point").toString();
		}
		if(messageData.containsKey("starting_config")){
			startingConfig=messageData.get("starting_config").toString();
		}
		if(messageData.containsKey("ping_type")){
			pingType=messageData.get("ping_type").toString();
		}
		// Only the exact value "1" marks a silent data message.
		if(messageData.containsKey("silent_data_message") && "1".equals(messageData.get("silent_data_message"))){
			isDataMessage=true;
		}

		// The popup needs both title and body, alerts not suppressed app-wide, and a non-silent
		// message; a silent message with a title and body still skips it.
		if(messageData.containsKey("title") && messageData.containsKey("body") && !AppUtils.alertsSuppressed && !(messageData.containsKey("silent_data_message") && "1".equals(messageData.get("silent_data_message")) )){
			Intent intent2=new Intent("ShowGlobalAlert");
			intent2.putExtra("title",alertTitle);
			intent2.putExtra("text",alertText);
			intent2.putExtra("centered",false);
			intent2.putExtra("long",true);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent2);
		}

		// Needs a title and at least six "::"-separated parts in params. Only the first five are
		// forwarded, rejoined with AppUtils.fieldSeparator. "1::2::3::4::5::6" sends 1,2,3,4,5.
		// They are, as MessagingInterface reads them: [0] url-encoded text, [1] conversation id,
		// [4] recipient id; the local names below do not say what the fields hold.
		if(messageData.containsKey("title") && !"".equals(startingParams) && startingParams.split("::").length>=6){
			String[] msgComponents=startingParams.split("::");
			String recipientId=msgComponents[0];
			String recipientUid=msgComponents[1];
			String msgTalkId=msgComponents[2];
			String senderId=msgComponents[3];
			String senderUid=msgComponents[4];
			String base64MsgId=msgComponents[5];

			Intent intent2=new Intent("MessageReceived");
			intent2.putExtra("msg_components",
				recipientId+AppUtils.fieldSeparator+
				recipientUid+AppUtils.fieldSeparator+
				msgTalkId+AppUtils.fieldSeparator+
				senderId+AppUtils.fieldSeparator+
				senderUid);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent2);
		}

		// Silent messages are forwarded with only the extras that were non-empty, so receivers
		// must cope with a missing ping_type or params.
		if(isDataMessage){
			Intent intent2=new Intent("DataMessageReceived");
			if(!"".equals(pingType)){
				intent2.putExtra("ping_type",pingType);
			}
			if(!"".equals(startingParams)){
				intent2.putExtra("params",startingParams);
			}
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent2);
		}

	}
}
