/*
 * Starts an ACTION_SEND intent with an HTML body so the user can finish and send an email in
 * another app. Returns 0 when the intent was started and -1 when anything throws.
 */
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.util.Log;

import com.ideaworks3d.marmalade.LoaderActivity;

class mpEmail
{
	public int mpEmailCompose(String to, String subject, String body, String attachPath)
	{
		int ret = 0;

		Log.v("MPEMAIL", String.format("JAVA | mpEmailCompose(): to=%s, subj=%s, attachPath=%s", to, subject, attachPath));
		
		try
		{
			Intent emailIntent = new Intent(Intent.ACTION_SEND);

			emailIntent.setType("text/html");

			// Empty fields are left out of the intent; a null argument throws here and yields -1.
			if(!to.isEmpty())
				emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
			if(!subject.isEmpty())
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			if(!body.isEmpty())
				emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
			if(!attachPath.isEmpty()) 
				emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + attachPath));

			LoaderActivity.m_Activity.startActivity(emailIntent);
		}
		catch(Exception e)
		{
			Log.v("MPEMAIL", "JAVA | mpEmailCompose() ERROR: " + e);
			ret = -1;
		}

		return ret;
	}
}
