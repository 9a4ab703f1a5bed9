import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.util.Arrays;

import ru.melteria.digest.Main;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    private Main activity;
    /**
     * JUnit builds a new test instance per method, so each test gets a fresh s3eWebView whose
     * handles start again at 1.
     */
    private s3eWebView webViews = new s3eWebView();

    @Before
    public void start() {
        activity = Robolectric.buildActivity(Main.class).setup().get();
        // calls is static, so entries from earlier tests are cleared here.
        ShadowS3eWebView.calls.clear();
    }

    @After
    public void clearSettings() {
        // System properties are global to the JVM, and LoaderAPI.s3eConfigGet reads them. Clearing
        // them keeps the settings of one test from reaching later ones.
        System.clearProperty("AndroidWebViewAPIEnable");
        System.clearProperty("WebViewSQLDatabaseQuota");
    }

    @Test
    public void embeddedViewRunsThroughItsCalls() {
        int handle = HostExample.create(webViews, false);
        WebView view = HostExample.find(webViews, handle);
        assertEquals(0, webViews.s3eWebViewNavigate(handle, "rom://index.html"));
        assertEquals("file:///android_asset/index.html", shadowOf(view).getLastLoadedUrl());
        assertEquals(0, webViews.s3eWebViewShow(handle, 10, 20, 300, 400));
        assertTrue(webViews.s3eWebViewIsVisible(handle));
        assertEquals(0, webViews.s3eWebViewResize(handle, 5, 6, 70, 80));
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        assertEquals(Arrays.asList(5, 6, 70, 80), Arrays.asList(params.leftMargin, params.topMargin, params.width, params.height));
        assertEquals(view.getWidth(), webViews.s3eWebViewGetHandleProperty(handle, s3eWebView.S3E_WEBVIEW_WIDTH));
        // Property id 9 is not a known property and gives -1.
        assertEquals(-1, webViews.s3eWebViewGetHandleProperty(handle, 9));
        assertEquals(0, webViews.s3eWebViewSendJavaScript(handle, "go()"));
        // JavaScript is sent by loading a javascript: URL, so go() becomes javascript:go().
        assertEquals("javascript:go()", shadowOf(view).getLastLoadedUrl());
        assertEquals(0, webViews.s3eWebViewClearCache(handle));
        assertTrue(shadowOf(view).wasClearCacheCalled());
        assertEquals(0, webViews.mpWebViewSetBackgroundColor(handle, Color.BLUE));
        assertEquals(Color.BLUE, shadowOf(view).getBackgroundColor());
        assertEquals(0, webViews.s3eWebViewHide(handle));
        assertFalse(webViews.s3eWebViewIsVisible(handle));
    }

    @Test
    public void ramMapsToFilesAndZeroSizeShowsFullScreen() {
        int handle = HostExample.create(webViews, false);
        WebView view = HostExample.find(webViews, handle);
        webViews.s3eWebViewNavigate(handle, "ram://a/b.html");
        assertEquals("file:///data/data/ru.melteria.digest/files/a/b.html", shadowOf(view).getLastLoadedUrl());
        // A width of 0 puts the view into the activity's content view with width MATCH_PARENT.
        assertEquals(0, webViews.s3eWebViewShow(handle, 10, 20, 0, 400));
        assertEquals(android.R.id.content, ((ViewGroup) view.getParent()).getId());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().width);
        // Showing a view that is already shown gives 1.
        assertEquals(1, webViews.s3eWebViewShow(handle, 10, 20, 0, 400));
        // Resize still applies margins and size afterwards, now through MarginLayoutParams.
        assertEquals(0, webViews.s3eWebViewResize(handle, 5, 6, 70, 80));
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        assertEquals(Arrays.asList(5, 6, 70, 80), Arrays.asList(params.leftMargin, params.topMargin, params.width, params.height));
    }

    @Test
    public void releasedHandleGivesError() {
        int handle = HostExample.create(webViews, false);
        // After release, every call on the handle fails. The int-returning calls give 1, the
        // property getter gives -1 and IsVisible gives false, and a second release also gives 1.
        assertEquals(0, webViews.s3eWebViewRelease(handle));
        assertEquals(1, webViews.s3eWebViewNavigate(handle, "rom://index.html"));
        assertEquals(1, webViews.s3eWebViewShow(handle, 0, 0, 10, 10));
        assertEquals(1, webViews.s3eWebViewResize(handle, 0, 0, 10, 10));
        assertFalse(webViews.s3eWebViewIsVisible(handle));
        assertEquals(1, webViews.s3eWebViewSendJavaScript(handle, "go()"));
        assertEquals(-1, webViews.s3eWebViewGetHandleProperty(handle, s3eWebView.S3E_WEBVIEW_WIDTH));
        assertEquals(1, webViews.s3eWebViewClearCache(handle));
        assertEquals(1, webViews.mpWebViewSetBackgroundColor(handle, Color.RED));
        assertEquals(1, webViews.s3eWebViewHide(handle));
        assertEquals(1, webViews.s3eWebViewRelease(handle));
    }

    @Test
    public void modalIsOneAtATimeAndClosesWithBack() throws Exception {
        int[] result = {-1};
        // The modal gets handle 1, the first one from this fresh s3eWebView.
        Thread nativeApp = HostExample.openModal(webViews, "rom://help.html", result);
        assertTrue(webViews.s3eWebViewIsVisible(1));
        // Only one modal may be open, so this call returns 2 at once on the test thread instead of
        // blocking.
        assertEquals(2, webViews.s3eWebViewCreateModal("rom://other.html"));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The timeout keeps a modal that never closes from hanging the run. In that case result
        // stays -1 and the next assert fails.
        nativeApp.join(5000);
        assertEquals(0, result[0]);
        assertFalse(webViews.s3eWebViewIsVisible(1));
    }

    @Test
    public void javaScriptFromTheNativeThreadRunsOnTheUiThread() throws Exception {
        int handle = HostExample.create(webViews, false);
        WebView view = HostExample.find(webViews, handle);
        Thread nativeApp = new Thread(() -> webViews.s3eWebViewSendJavaScript(handle, "go()"));
        nativeApp.start();
        // Waits until the native thread has posted work to the main looper. Robolectric runs that
        // work only when the looper is idled, so no URL has been loaded yet.
        while (nativeApp.isAlive() && shadowOf(Looper.getMainLooper()).isIdle()) {
            Thread.yield();
        }
        assertNull(shadowOf(view).getLastLoadedUrl());
        // Idles repeatedly until the thread ends, running the posted load on the main looper.
        while (nativeApp.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("javascript:go()", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void pageEventsReachNativeWithTheViewsHandle() {
        WebView first = HostExample.find(webViews, HostExample.create(webViews, false));
        // This view is created with true and gets handle 2, which every expected entry below
        // carries.
        int handle = HostExample.create(webViews, true);
        WebView view = HostExample.find(webViews, handle);
        WebViewClient client = shadowOf(view).getWebViewClient();
        webViews.s3eWebViewRelease(1);
        client.onPageFinished(first, "http://c/"); // a released view still loading reports nothing
        client.onPageFinished(view, "http://a/");
        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "lookup", "http://b/");
        ((s3eWebView.WMJavaScriptInterface) shadowOf(view).getJavascriptInterface("s3e")).exec("app://cb");
        // The Failed entry carries the failing URL, not the error description.
        assertEquals(Arrays.asList("Loaded 2 http://a/", "Failed 2 http://b/", "Exec 2 app://cb"), ShadowS3eWebView.calls);
    }

    @Test
    public void linksAreRoutedByScheme() {
        int handle = HostExample.create(webViews, false);
        WebView view = HostExample.find(webViews, handle);
        WebViewClient client = shadowOf(view).getWebViewClient();
        ShadowApplication app = shadowOf(activity.getApplication());
        assertTrue(client.shouldOverrideUrlLoading(view, "app://menu"));
        assertTrue(client.shouldOverrideUrlLoading(view, "s3e://close"));
        assertFalse(client.shouldOverrideUrlLoading(view, "http://x/"));
        assertEquals(Arrays.asList("Loading 1 app://menu", "Loading 1 s3e://close", "Loading 1 http://x/"),
                ShadowS3eWebView.calls);
        // None of these three links starts an activity.
        assertNull(app.getNextStartedActivity());

        assertTrue(client.shouldOverrideUrlLoading(view, "market://details?id=x"));
        assertEquals(Uri.parse("market://details?id=x"), app.getNextStartedActivity().getData());
        assertTrue(client.shouldOverrideUrlLoading(view, "mpsopenfile:///sdcard/a b.pdf?mt=application/pdf"));
        Intent open = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("file:///sdcard/a b.pdf", open.getData().toString());
        assertEquals("application/pdf", open.getType());
        // These two links reach no native callback, so the list still holds only the three Loading
        // entries.
        assertEquals(3, ShadowS3eWebView.calls.size());
        app.checkActivities(true); // a device without a store app
        // The link is still consumed when no activity can take it, and no exception escapes.
        assertTrue(client.shouldOverrideUrlLoading(view, "market://details?id=x"));
    }

    @Test
    public void html5ApiAsksForGeolocationAndGrantsDatabaseQuota() {
        // Both settings are in place before the view is created.
        System.setProperty("AndroidWebViewAPIEnable", "1");
        System.setProperty("WebViewSQLDatabaseQuota", "5000");
        WebView view = HostExample.find(webViews, HostExample.create(webViews, false));
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        Boolean[] granted = {null};
        chrome.onGeolocationPermissionsShowPrompt("http://a/", (origin, allow, retain) -> granted[0] = allow);
        // The callback stays unanswered until the dialog's positive button is pressed.
        assertNull(granted[0]);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs anything the click left on the main looper before the answer is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(granted[0]);
        long[] quota = {0};
        chrome.onExceededDatabaseQuota("http://a/", "db", 0, 100, 0, q -> quota[0] = q);
        // The granted quota is the WebViewSQLDatabaseQuota setting, not the page's estimate of
        // 100.
        assertEquals(5000, quota[0]);
    }
}
