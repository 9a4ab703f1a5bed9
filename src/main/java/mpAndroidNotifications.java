/*
 * Returns the device's GCM registration id for the given sender, and starts a registration when
 * none is stored yet. An empty string comes back both while a new registration is pending and when
 * lookup or registration throws. The sender id is also stored in GCMIntentService.senderId before
 * registering.
 */
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.ideaworks3d.marmalade.LoaderActivity;

import ru.obrilin.gcm.GCMIntentService;

class mpAndroidNotifications
{
    public String mpAndroidNotificationsGetRegistrationId(String senderId)
    {
	Log.v("MPS_NOTIF", "JAVA | mpAndroidNotificationsGetRegistrationId, SenderId : " + senderId);
        // These checks sit outside the try block, so their exceptions reach the caller instead of
        // producing an empty string.
        GCMRegistrar.checkDevice(LoaderActivity.m_Activity);
        GCMRegistrar.checkManifest(LoaderActivity.m_Activity);
	try
	{
	  String registrationId = GCMRegistrar.getRegistrationId(LoaderActivity.m_Activity);
	  Log.v("MPS_NOTIF", "JAVA | mpAndroidNotificationsGetRegistrationId, registartionId : " + registrationId);
	  Log.v("MPS_NOTIF", "JAVA | mpAndroidNotificationsGetRegistrationId, *********************");
	  if (registrationId.equals("")) 
	  {
	    Log.v("MPS_NOTIF", "JAVA | mpAndroidNotificationsGetRegistrationId, run task register");
    	    GCMIntentService.senderId = senderId;
      	    GCMRegistrar.register(LoaderActivity.m_Activity, senderId);
	  }
	else 
	     return registrationId;
	}
	catch (Exception  e)
	{
		Log.v("MPS_NOTIF", "JAVA | mpAndroidNotificationsGetRegistrationId, ERROR! " + e.getMessage());
		return "";
	}

	return "";

    }
}
