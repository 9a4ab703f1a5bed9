/*
 * Prints what each extension call returns instead of asserting it, so one run shows the host path
 * in order. Its static helpers gcm, create, find and openModal are reused by PushTest and
 * WebViewTest. Later steps depend on earlier ones: the second registration-id lookup returns what
 * the REGISTRATION broadcast stored, and the web view calls after create use the handle it
 * returned.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.ideaworks3d.marmalade.LoaderAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.Collection;

import ru.melteria.digest.Main;
import ru.obrilin.gcm.GCMIntentService;

/**
 * Plays the host: launches Main as Android does, then calls each extension as the native app does and prints
 * what came back. GCM's server and the page in the web view are played here too.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void run() throws Exception {
        Main activity = Robolectric.buildActivity(Main.class).setup().get();
        Application app = activity.getApplication();
        System.out.println("started: " + LoaderAPI.getActivity().getLocalClassName());

        mpAndroidFunc func = new mpAndroidFunc();
        System.out.println("screen: " + func.mpAndroidFuncGetScreenWidth() + "x" + func.mpAndroidFuncGetScreenHeight()
                + ", package: " + func.mpAndroidFuncGetPackageName());

        int mail = new mpEmail().mpEmailCompose("reader@example.com", "Digest", "<b>Issue 3</b> is out", "");
        // getNextStartedActivity pops the send intent that mpEmailCompose started, so the printed
        // extras show which fields were put in.
        System.out.println("e-mail: " + mail + ", " + shadowOf(app).getNextStartedActivity().getExtras());

        File src = new File(app.getFilesDir(), "issue-3");
        src.mkdirs();
        String rename = src + ":" + new File(app.getFilesDir(), "issue-3-read");
        // The same string is renamed twice. The first call moves issue-3 and gives 0, and the
        // second finds no source left and gives the missing-source code, which is -2 in AppTest.
        System.out.println("renameDir: " + mpFile.renameDir(rename) + ", again: " + mpFile.renameDir(rename));

        mpAndroidNotifications notifications = new mpAndroidNotifications();
        // No id is stored yet, so this prints an empty id and starts the REGISTER request that the
        // next line pops.
        System.out.println("registration id: \"" + notifications.mpAndroidNotificationsGetRegistrationId("4815162342") + "\"");
        Intent request = shadowOf(app).getNextStartedService();
        System.out.println("GCM request: " + request.getAction() + ", sender " + request.getStringExtra("sender"));
        gcm(app, new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "APA91-example"));
        System.out.println("registration id: \"" + notifications.mpAndroidNotificationsGetRegistrationId("4815162342") + "\"");
        // The message uses the format PushTest checks, so the notification text should read "2 new
        // issues, 5 news".
        gcm(app, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "i2:n5:"));
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                + n.extras.getCharSequence(Notification.EXTRA_TEXT));

        s3eWebView webViews = new s3eWebView();
        int handle = create(webViews, false);
        WebView view = find(webViews, handle);
        // Runs the client's page-load callbacks, and onPageFinished reaches the native side as a
        // Loaded entry in ShadowS3eWebView.calls.
        shadowOf(view).performSuccessfulPageLoadClientCallbacks();
        System.out.println("web view " + handle + ": navigate " + webViews.s3eWebViewNavigate(handle, "rom://index.html")
                + ", show " + webViews.s3eWebViewShow(handle, 10, 20, 300, 400)
                + ", visible " + webViews.s3eWebViewIsVisible(handle));
        // Runs tasks left on the main looper. The next line then plays the page calling back
        // through the interface registered as s3e, which the shadow records as an Exec entry.
        shadowOf(Looper.getMainLooper()).idle();
        ((s3eWebView.WMJavaScriptInterface) shadowOf(view).getJavascriptInterface("s3e")).exec("app://ready");
        // s3eWebViewSendJavaScript loads a javascript: URL, so the loaded URL prints as
        // javascript:document.title.
        System.out.println("JavaScript " + webViews.s3eWebViewSendJavaScript(handle, "document.title") + ", loaded "
                + shadowOf(view).getLastLoadedUrl() + ", hide " + webViews.s3eWebViewHide(handle)
                + ", release " + webViews.s3eWebViewRelease(handle) + ", native callbacks " + ShadowS3eWebView.calls);

        int[] modal = {-1};
        Thread nativeApp = openModal(webViews, "rom://help.html", modal);
        // A second modal is refused while one is open, giving 2 as in WebViewTest.
        System.out.print("modal web view: while open " + webViews.s3eWebViewCreateModal("rom://other.html"));
        // The back key goes first to the listener the modal pushed on LoaderAPI's stack. That
        // listener closes the modal and lets the blocked call on nativeApp return.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        nativeApp.join();
        System.out.println(", closed by the back key " + modal[0]);
    }

    /** Plays GCM's server: broadcasts the intent to the app and runs the service it starts. */
    static void gcm(Application app, Intent intent) {
        // The category and package match what GCMRegistrar.checkManifest queries receivers with,
        // so the broadcast reaches the app's GCM receiver.
        app.sendBroadcast(intent.addCategory(app.getPackageName()).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver only starts the service, which Robolectric records rather than runs, and
        // the next line runs it.
        Intent started = shadowOf(app).getNextStartedService();
        // handleIntent calls onHandleIntent on this thread, so its effects are complete when gcm
        // returns.
        Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent();
    }

    static int create(s3eWebView webViews, boolean semi) {
        // The call goes through reflection, naming boolean.class so the primitive parameter type
        // matches.
        return ReflectionHelpers.callInstanceMethod(webViews, "s3eWebViewCreate", ClassParameter.from(boolean.class, semi));
    }

    static WebView find(s3eWebView webViews, int handle) {
        return ReflectionHelpers.callInstanceMethod(webViews, "findWebView", ClassParameter.from(int.class, handle));
    }

    /** Opens a modal web view from a thread of the native app's, running the UI thread until it waits for keys. */
    static Thread openModal(s3eWebView webViews, String url, int[] result) {
        // A lambda cannot assign a local variable, so the result goes through the one-element
        // array.
        Thread nativeApp = new Thread(() -> result[0] = webViews.s3eWebViewCreateModal(url));
        nativeApp.start();
        // A key listener on s_KeyListeners marks the point where the modal waits for keys, and a
        // back key sent before then would reach no listener. The loop also ends if the thread dies
        // first.
        while (nativeApp.isAlive()
                && ((Collection<?>) ReflectionHelpers.getStaticField(LoaderAPI.class, "s_KeyListeners")).isEmpty()) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return nativeApp;
    }
}
