/*
 * Replacement for GCM's client library (served by no registry): checks that the device and the manifest
 * can take GCM, keeps the registration id in the app's preferences and sends the registration request.
 */
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

public final class GCMRegistrar {
    static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String REG_ID = "regId";

    private GCMRegistrar() {
    }

    public static void checkDevice(Context context) {
        // Only the API level is checked here. GCM's library also throws when the Google Services
        // Framework package is not installed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            throw new UnsupportedOperationException("GCM needs API level 8, device has " + Build.VERSION.SDK_INT);
        }
    }

    public static void checkManifest(Context context) {
        String packageName = context.getPackageName();
        for (String action : new String[] {REGISTRATION, RECEIVE}) {
            Intent intent = new Intent(action).addCategory(packageName).setPackage(packageName);
            if (context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty()) {
                throw new IllegalStateException("No receiver for " + action + " in the manifest");
            }
        }
    }

    public static String getRegistrationId(Context context) {
        // This stub returns the stored id as is. GCM's library returns "" when the app's version
        // has changed since registration.
        return preferences(context).getString(REG_ID, "");
    }

    static void setRegistrationId(Context context, String registrationId) {
        preferences(context).edit().putString(REG_ID, registrationId).commit();
    }

    public static void register(Context context, String... senderIds) {
        Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
        intent.setPackage("com.google.android.gsf");
        intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        intent.putExtra("sender", TextUtils.join(",", senderIds));
        context.startService(intent);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
    }
}
