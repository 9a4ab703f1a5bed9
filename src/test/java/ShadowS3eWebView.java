/*
 * Records each native callback of s3eWebView as a string in one static list, which tests compare
 * in order. Loading and Loaded always answer true.
 */
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stands in for the native app's side of s3eWebView: records each callback as "name handle url".
 */
@Implements(className = "s3eWebView")
public class ShadowS3eWebView {
    /**
     * The list is synchronized because entries may be added from more than one thread. It is
     * static, so WebViewTest clears it before each test.
     */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    @Implementation
    protected void s3eWebViewExec(int handle, String callbackURL) {
        calls.add("Exec " + handle + " " + callbackURL);
    }

    @Implementation
    protected boolean s3eWebViewLoading(int handle, String url) {
        calls.add("Loading " + handle + " " + url);
        return true;
    }

    @Implementation
    protected boolean s3eWebViewLoaded(int handle, String url) {
        calls.add("Loaded " + handle + " " + url);
        return true;
    }

    @Implementation
    protected void s3eWebViewFailed(int handle, String url) {
        calls.add("Failed " + handle + " " + url);
    }
}
