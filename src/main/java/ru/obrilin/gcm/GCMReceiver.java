/*
 * Points the GCM library's broadcast receiver at GCMIntentService by returning that class's fully
 * qualified name, so GCM intents start it.
 */
package ru.obrilin.gcm;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMReceiver extends GCMBroadcastReceiver {
	private static final String TAG = "MPS_NOTIF";
	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		Log.v(TAG, "JAVA | GCMReceiver, getGCMIntentServiceClassName: " + GCMIntentService.class.getName());
		return GCMIntentService.class.getName();
	}
}
