import android.webkit.WebChromeClient;

/**
 * Chrome client of the web views; s3eWebView overrides the HTML5 API callbacks in it.
 */
class s3eWebChromeClient extends WebChromeClient
{
}
