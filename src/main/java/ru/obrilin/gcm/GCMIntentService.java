/*
 * Bridges Google Cloud Messaging to native code. The GCM library calls these hooks; registration
 * ids and message text are passed to the two native callbacks, and each message is also shown as a
 * status bar notification. The static senderId is shared state read by getSenderIds, so it has to
 * be assigned before registration starts. Unregistration, errors and deleted-message events are
 * only logged.
 */
package ru.obrilin.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import java.util.Locale;

import ru.melteria.digest.R;

public class GCMIntentService extends GCMBaseIntentService {
	private static final String TAG = "MPS_NOTIF";
	
	/**
	 * Assigned from outside this class; getSenderIds returns it as the single sender.
	 */
	public static String senderId = "";

	public GCMIntentService() {
		Log.v(TAG, "JAVA | GCMIntentService, Start SERVICE");
	}

	@Override
	protected void onRegistered(Context context, String id) {
		Log.i(TAG, "JAVA | GCMIntentService, Device registered: " + id);

		try {
			// UnsatisfiedLinkError is caught so a missing native library only logs instead of
			// crashing the service.
			native_onRegisteredCallback(id);
		} catch(UnsatisfiedLinkError e) {
			Log.i(TAG, "JAVA | GCMIntentService, Failed callback");
		}
	}

	@Override
	protected void onUnregistered(Context context, String id) {
		Log.i(TAG, "JAVA | GCMIntentService, Device unregistered");
	}

	@Override
	protected void onMessage(Context context, Intent data) {
		String message = (String)data.getExtras().getCharSequence("message");
		Log.i(TAG, "JAVA | GCMIntentService, Received new message: " + message);

		// A message without a "message" extra is dropped with no notification and no callback.
		if(message == null) {
			return;
		}

		try {
			// The notification is posted first, so it still appears when the native callback below
			// throws UnsatisfiedLinkError.
			notificationToStatusBar(context, message);
			native_onMessageCallback(message);
		} catch(UnsatisfiedLinkError e) {
			Log.i(TAG, "JAVA | GCMIntentService, Failed callback");
		}
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		Log.i(TAG, "JAVA | GCMIntentService, Received deleted messages notification");
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.i(TAG, "JAVA | GCMIntentService, Received error: " + errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Log.i(TAG, "JAVA | GCMIntentService, Received recoverable error: " + errorId);
		return super.onRecoverableError(context, errorId);
	}
	
	@Override
	protected String[] getSenderIds (Context context)
	{
		Log.i(TAG, "JAVA | GCMIntentService.getSenderIds(): senderId=" + senderId);
		return new String[] { senderId };
	}
	
	private static void notificationToStatusBar(Context context, String message) {
		Log.i(TAG, "JAVA | GCMIntentService, notificationToStatusBar: " + message);

		Notification myNotification = new Notification(
				R.drawable.ic_stat_notify,
				computeNotificationText(message),
				System.currentTimeMillis());
		// Auto-cancel removes the notification when tapped; the intent opens the app's launch
		// activity, and SINGLE_TOP reuses it if it is already on top.
		myNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		Intent notificationIntent = context.getPackageManager()
				.getLaunchIntentForPackage(context.getPackageName());
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		myNotification.setLatestEventInfo(
				context,
				context.getString(R.string.app_name),
				computeNotificationText(message),
				PendingIntent.getActivity(context, 0, notificationIntent, 0)
				);

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(
				Context.NOTIFICATION_SERVICE);
		// The fixed id 0 makes each new message replace the previous notification rather than
		// stack.
		notificationManager.notify(0, myNotification);
	}
	
	// A message starting with 't' carries plain text; otherwise it carries issue and news counts.
	private static String computeNotificationText(String message) {	
		String text = "";
		final boolean ruLoc = Locale.getDefault().getLanguage().equals("ru");
		// Plain-text form: everything after the first two characters is shown, so "t:Hello" yields
		// "Hello".
		if (message.charAt(0) == 't')
			text = message.substring(2);
		else
		{
			// The count lies between the first 'i' and the first ':'. For "i3:n5:" this parses 3,
			// the news count below parses 5, and outside the ru locale the text becomes "3 new
			// issues, 5 news". A non-numeric count throws NumberFormatException, which this method
			// does not catch.
			int issues = Integer.valueOf(message.substring(message.indexOf("i") + 1, message.indexOf(":")));
			if (issues > 0)
				text = String.format(ruLoc ? "%d \u0420\u0405\u0420\u0455\u0420\u0406\u0421\u2039\u0421\u2026 \u0420\u0406\u0421\u2039\u0420\u0457\u0421\u0453\u0421\u0403\u0420\u0454\u0420\u0455\u0420\u0406" : "%d new issues", issues);
			int news = Integer.valueOf(message.substring(message.indexOf("n") + 1, message.lastIndexOf(":")));
			// The comma is added only when the issues part is non-empty.
			if (news > 0)
				text += ((!text.equals("")) ? ", " : "") + String.format(ruLoc ? "%d \u0420\u0405\u0420\u0455\u0420\u0406\u0420\u0455\u0421\u0403\u0421\u201a\u0420\u00b5\u0420\u2116" : "%d news", news);
			try {
				Log.i(TAG, "JAVA | GCMIntentService, computeNotificationText, convert Cp1251 -> UTF-8, message: " + text);
		        // Takes the text's Cp1251 bytes and decodes them as UTF-8; any exception leaves
		        // the text empty.
		        text = new String(text.getBytes("Cp1251"), "UTF-8");
			} catch (Exception ex) {
				text = "";
			}
		}
		return text;
	}
	
	/**
	 * Both are implemented in native code and fail with UnsatisfiedLinkError when no loaded
	 * library provides them.
	 */
	private static native void native_onRegisteredCallback(String registrationId);
	private static native void native_onMessageCallback(String message);
}
