/*
 * Manages Android WebViews for native code, which refers to each view by an integer handle mapped
 * to the view in m_Handles. Creation, showing, resizing, navigation and script calls are posted to
 * the OS thread through runOnOSThread. A WebViewClient turns page start, finish and error events
 * back into native calls by finding the handle of the view that raised them. Views are either
 * placed at a position in one shared RelativeLayout or added fullscreen to the activity. A modal
 * view blocks its caller in a polling loop until the Back key, caught by onKey, releases it.
 */
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.ideaworks3d.marmalade.LoaderAPI;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class s3eWebView implements View.OnKeyListener, View.OnTouchListener
{
	// WebView Constants
	final static int S3E_WEBVIEW_WIDTH			= 0x01; //!< Returns in pixels.
	final static int S3E_WEBVIEW_HEIGHT			= 0x02; //!< Returns in pixels.
	final static int S3E_WEBVIEW_LEFT            = 0x03; //!< Returns in pixels.
	final static int S3E_WEBVIEW_TOP             = 0x04; //!< Returns in pixels.

	/**
	 * Forwards page events to native code only for views still in m_Handles; findHandle returns -1
	 * for a released view, so its events are dropped.
	 */
	private class AccessWebClient extends WebViewClient 
	{
        @Override
        public void onPageFinished(WebView view, String url)
        {
			LoaderAPI.trace("onPageFinished: "+url);
			int handle = findHandle(view);
			
			if (handle != -1) {
				s3eWebViewLoaded(handle,url);
			}
		}
		
    	@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) 
        {	
        	boolean bret = true;
        	LoaderAPI.trace("onPageLoad: "+url);

        	if (url.startsWith("market://")) {
        		LoaderAPI.trace("Android market request: "+url);

        		Intent i = new Intent(Intent.ACTION_VIEW);

        		i.setData(Uri.parse(url));
        		try {
        			view.getContext().startActivity(i);
        		} catch (ActivityNotFoundException e) {
        			LoaderAPI.trace("@@@ EXCEPTION: No activity found to handle " + url);
        		}
        	} else {
        		String fileUrl = "";
        		String mimeType = "";

        		if (url.toLowerCase().startsWith("mpsopenfile:///")) {
        			fileUrl = "file:///" + Str.leftBack(Str.right(url, "mpsopenfile:///"), "?mt=");
        			mimeType = Str.rightBack(url, "?mt=");
        		} else {
        			fileUrl = url;
        		}

        		// Without ?mt= the MIME type is empty, so the URL falls through to the ordinary
        		// handle path below.
        		if (!mimeType.isEmpty()) {
        			Intent intent = new Intent(Intent.ACTION_VIEW);
        			intent.setDataAndType(Uri.parse(fileUrl), mimeType);

        			LoaderAPI.trace("@@@ VIEW: " + fileUrl);
        			try {
        				view.getContext().startActivity(intent);
        			} catch (ActivityNotFoundException e) {
        				LoaderAPI.trace("@@@ EXCEPTION: No activity found to handle " + fileUrl);
        			}
        		} else {
	        		int handle = findHandle(view);

					if (handle == -1) {
						bret = false;
	        		} else {
	        			s3eWebViewLoading(handle,url);
	        			bret = url.startsWith("app://") || url.startsWith("s3e://");
	        		}
        		}
        	}
        	return bret;
        }

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
		{
			LoaderAPI.trace("onReceivedError: "+failingUrl);
			int handle = findHandle(view);
			
			if (handle != -1) {
				s3eWebViewFailed(handle,failingUrl);
			}
		}
	}

    /**
     * Split helpers: left and right take the text before or after the first match of b, and the
     * Back variants use the last match. All four return an empty string when b is not found.
     */
    private static class Str
    {
        public static String left(String a, String b)
        {
            int i = a.indexOf(b);
            if (i != -1)
                return a.substring(0,i);

            return "";
        }

        public static String leftBack(String a, String b)
        {
            int i = a.lastIndexOf(b);
            if (i != -1)
                return a.substring(0,i);

            return "";
        }

        public static String right(String a, String b)
        {
            int i = a.indexOf(b);
            if (i != -1)
                return a.substring(i+b.length());

            return "";
        }

        public static String rightBack(String a, String b)
        {
            int i = a.lastIndexOf(b);
            if (i != -1)
                return a.substring(i+b.length());
            return "";
        }
    }

	
	/**
	 * When AndroidWebViewKeyboardProtect is nonzero, DisableInputHandler saves
	 * InputMethodManager's static mInstance and sets it to null, and EnableInputHandler puts the
	 * saved instance back. The two must be called as a pair, Disable first; with the setting at 0
	 * both do nothing.
	 */
	private class InputHack
	{
		/**
		 * Read once per InputHack; s3eWebViewCreate_real builds a new one for each view, replacing
		 * the shared m_InputHack.
		 */
		boolean m_Enabled = LoaderAPI.s3eConfigGet("AndroidWebViewKeyboardProtect", 0) != 0;
		private Field m_Field = null;
		private InputMethodManager m_InputMethodManager = null;
		
		public InputHack()
		{
		
		}
		
		public void DisableInputHandler()
		{
			if (m_Enabled) {
				m_Field = null;
				m_InputMethodManager = null;
									
				try {
					m_Field = InputMethodManager.class.getDeclaredField("mInstance");
					
					if(m_Field != null) 
						m_Field.setAccessible(true);
						
					m_InputMethodManager = (InputMethodManager) m_Field.get(null);
					m_Field.set(null, null);
				} catch (Exception e)  { 
					LoaderAPI.trace("Could not disable InputMethodManager: "+e.getMessage());
				}
			}
		}
		
		public void EnableInputHandler()
		{
			if (m_Enabled) {
				if (m_Field != null && m_InputMethodManager != null) {
					
					try {
						m_Field.set(null, m_InputMethodManager);
					} catch (Exception e)  { 
						LoaderAPI.trace("Could not restore InputMethodManager: "+e.getMessage());
					}					
				} else {
					LoaderAPI.trace("m_Field or m_InputMethodManager was null");
				}
			}
		}
	}
   

    /**
     * Next handle to hand out; starts at 1 and only grows, so handles are never reused.
     */
    private int m_LastHandle = 1;
    /**
     * Maps each handle to its view; a released handle keeps its key with a null value, which
     * findWebView treats as invalid.
     */
    private  Map<Integer,WebView> m_Handles =  Collections.synchronizedMap(new HashMap<Integer,WebView>());
	/**
	 * -1 while no modal view is open; otherwise the modal view's handle, polled by
	 * s3eWebViewCreateModal.
	 */
	private int m_ModalHandle = -1;
	/**
	 * Created on the first show with a nonzero size and reused by every later positioned view.
	 */
	private RelativeLayout m_Container;
    /**
     * When non-null, set as the user agent before each navigation.
     */
    private String m_UAString;
	private InputHack m_InputHack;
    
	
	native private void s3eWebViewExec(int webViewHandle, String callbackURL);
	native private boolean s3eWebViewLoading(int webViewHandle, String url);
	native private boolean s3eWebViewLoaded(int webViewHandle, String url);
	native private void s3eWebViewFailed(int webViewHandle, String url);
	
	/**
	 * Exposed to page scripts as the object s3e, so s3e.exec(url) forwards url to native code
	 * together with this view's handle.
	 */
	public class WMJavaScriptInterface 
	{
		private int m_Handle;
	
        public WMJavaScriptInterface(int handle)
        {
        	m_Handle = handle;
        }
		
        public void exec(String callbackURL)
        {
			s3eWebViewExec(m_Handle, callbackURL);
        }
    }
    

	/**
	 * Runs on the OS thread. Builds the view from config settings and colours it transparent for
	 * semi views and white otherwise. It then stores the view under handle, and from that point
	 * findWebView can find it.
	 */
	private void s3eWebViewCreate_real(final int handle, final boolean semi)
	{
		LoaderAPI.trace("CreateWebView");
			WebView wv = new WebView(LoaderAPI.getActivity());
			WebView.enablePlatformNotifications();

            // Config defaults: zoom controls on, HTML5 APIs off, database quota 2 * 1024 * 1024 =
            // 2097152 bytes.
            boolean zoomControls = LoaderAPI.s3eConfigGet("AndroidWebViewZoomControlsEnable",1) != 0;
            wv.getSettings().setBuiltInZoomControls(zoomControls);
            wv.getSettings().setJavaScriptEnabled(true);
            wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            wv.setWebViewClient(new AccessWebClient());

            boolean enableApi = LoaderAPI.s3eConfigGet("AndroidWebViewAPIEnable",0) != 0;

            if (enableApi) {
                wv.getSettings().setGeolocationEnabled(true);
                wv.getSettings().setDomStorageEnabled(true);
                wv.getSettings().setDatabaseEnabled(true);

                // Enable HTML5 API
                String databaseDir = LoaderAPI.getActivity().getApplicationContext().getDir("database",
                        Context.MODE_PRIVATE).getPath();
                wv.getSettings().setDatabasePath(databaseDir);

                final int dbQuota = LoaderAPI.s3eConfigGet("WebViewSQLDatabaseQuota", 2 * 1024 * 1024);

                wv.setWebChromeClient(new WebChromeClient() {

                    @Override
                    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                        DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Allow grants and Deny refuses; the final false asks the WebView
                                // not to remember the choice.
                                callback.invoke(origin, which == DialogInterface.BUTTON_POSITIVE, false);
                            }
                        };
                        new AlertDialog.Builder(LoaderAPI.getActivity()).setMessage(origin + " wants to use your location")
                                .setPositiveButton("Allow", answer).setNegativeButton("Deny", answer).show();
                    }

                    @Override
                    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                                        long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {

                        // Grants the configured quota whatever size the page asked for.
                        quotaUpdater.updateQuota(dbQuota);
                    }
                });
            }

			if (semi) {
				wv.setBackgroundColor(Color.TRANSPARENT);
			} else {
				wv.setBackgroundColor(Color.WHITE);
			}

			wv.setOnTouchListener(this);
			  
            synchronized (m_Handles) {
            	m_Handles.put(handle, wv);
            }
			m_InputHack = new InputHack();

			// Bound to this handle, so calls from the page are tagged with it.
			wv.addJavascriptInterface(new WMJavaScriptInterface(handle), "s3e");
	}

	/**
	 * Reserves and returns a handle on the calling thread. The view behind it exists, and
	 * findWebView can see it, only once s3eWebViewCreate_real has run on the OS thread.
	 */
	private int s3eWebViewCreate(final boolean semi) 
    {
    	final int handle = m_LastHandle;
    	m_LastHandle++;
    	 
        LoaderAPI.getActivity().LoaderThread().runOnOSThread(
			new Runnable() {
				public void run() {
					s3eWebViewCreate_real(handle,semi);
				}
			});
    	
		LoaderAPI.trace("WebView creation complete");
		
        // Return handle to be kept hold of by caller and passed to other calls.
        return handle;
    }

    /**
     * Only moves a view that is currently shown, by rewriting its margins and size. Returns 0 on
     * success and 1 for an unknown handle or a hidden view.
     */
    public int s3eWebViewResize_real(final int handle,final int x,final int y,final int w,final int h)
    {
		WebView wv = findWebView(handle);
		if (wv != null && wv.isShown()) {
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)wv.getLayoutParams();
			
			// Modify the layout parameters.
			lp.leftMargin = x;
	        lp.topMargin = y;
			lp.width = w;
			lp.height = h;
			
			// Resize the webview.
			wv.setLayoutParams(lp);
			return 0;
		}
		return 1; // S3E_RESULT_ERROR
    }
    
    public int s3eWebViewResize(final int handle,final int x,final int y,final int w,final int h)
    {
    	// One-element array so the Runnable can write a result that this method reads after
    	// runOnOSThread returns.
    	final int[] returnValue = new int[1];
    	
        LoaderAPI.getActivity().LoaderThread().runOnOSThread(
				new Runnable() {
					public void run() {	
						returnValue[0] = s3eWebViewResize_real(handle,x,y,w,h);
					}
				});

		return returnValue[0];
    }
    
    /**
     * Returns 1 for an unknown handle or a view already on screen. A zero width or height adds the
     * view fullscreen; otherwise it goes into the shared container, e.g. x=10, y=20, w=300, h=200
     * gives a 300 by 200 view at 10,20.
     */
    public int s3eWebViewShow_real(final int handle,final int x,final int y,final int w,final int h)
    {
		WebView wv = findWebView(handle);
		if (wv != null && !wv.isShown()) {
			if (w != 0 && h != 0){
				if (m_Container == null) {
					m_Container = new RelativeLayout(LoaderAPI.getActivity());
					
					// Make sure the view is fullscreen
					LoaderAPI.getActivity().addContentView(m_Container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				}
				
			    RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(w,h);
			    p.leftMargin = x;
			    p.topMargin = y;
			    m_Container.addView(wv,p);
			} else {
				LoaderAPI.getActivity().addContentView(wv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
			return 0; // S3E_RESULT_SUCCESS
		}
		
		return 1; // S3E_RESULT_ERROR
    }
    
    public int s3eWebViewShow(final int handle,final int x,final int y,final int w,final int h)
    {
    	final int[] returnValue = new int[1];
    	 
        LoaderAPI.getActivity().LoaderThread().runOnOSThread(
				new Runnable() {
					public void run() {	
						returnValue[0] = s3eWebViewShow_real(handle,x,y,w,h);
					}
				});
		
        return returnValue[0];
    }
    
    /**
     * Looks the view up on the calling thread and removes it from its parent on the OS thread.
     * Returns 0 once that removal is posted, even for a view with no parent.
     */
    public int s3eWebViewHide(final int handle)
    {
    	  final WebView wv = findWebView(handle);

        if (wv == null) {
            return 1; // S3E_RESULT_ERROR
        }

        LoaderAPI.getActivity().LoaderThread().runOnOSThread(
            new Runnable() {
		public void run() {
                    LoaderAPI.trace("removing WebView");
		
		    ViewGroup vg = (ViewGroup)wv.getParent();

                    if (vg != null) {
                        vg.removeView(wv);
                    }
                }
            });

		return 0;
    }
   
  
    /**
     * Runs the script by loading it as a javascript: URL, with InputHack disabling and then
     * restoring the input method around the load.
     */
    public int s3eWebViewSendJavaScript(int handle, final String javaScript)
    {
    	LoaderAPI.trace("s3eWebViewSendJavaScript: "+javaScript);

		final WebView wv = findWebView(handle);
		
        if (wv == null) {
            return 1; // S3E_RESULT_ERROR
        }

        LoaderAPI.getActivity().LoaderThread().runOnOSThread(
				new Runnable() {
					public void run() {
						m_InputHack.DisableInputHandler();

						// Use the loadUrl() call
						wv.loadUrl("javascript:"+javaScript);

						m_InputHack.EnableInputHandler();
					}
				});
		
        return 0;
    }
    
    /**
     * Reads geometry directly on the calling thread; returns -1 for an unknown or released handle
     * and for an unknown property.
     */
    public int s3eWebViewGetHandleProperty(int handle, int property) {
		  WebView wv = findWebView(handle);
		  int ret = -1;
		  if (wv == null) {
			  return ret; // Unknown or released handle
		  }
        switch(property) {
          case S3E_WEBVIEW_WIDTH: // Returned in pixels.
			 ret = wv.getWidth();
			 break;
          case S3E_WEBVIEW_HEIGHT: // Returned in pixels.
			 ret = wv.getHeight();
			 break;
          case S3E_WEBVIEW_LEFT: // Returned in pixels.
			ret = wv.getLeft();
			 break;
          case S3E_WEBVIEW_TOP: // Returned in pixels.
			ret = wv.getTop();
			 break;
          default: // Unknown property requested, or other error occurred.
			ret = -1;
        }
		return ret;
    }
    
    public int s3eWebViewClearCache(final int handle)
    {
    	final int[] returnValue = new int[1];
    	 
		LoaderAPI.getActivity().LoaderThread().runOnOSThread(
	    	    new Runnable() {
	    	        public void run() {
	    			  WebView wv = findWebView(handle);
            if (wv == null) {
					returnValue[0] = 1; // S3E_RESULT_ERROR
            } else {
					wv.clearCache(true);
					returnValue[0] = 0; // S3E_RESULT_SUCCESS
            }
	    	        }
	    	    });
		
		return returnValue[0];
    }

    /**
     * Hides the view and nulls its map entry, so the handle stays taken but later lookups of it
     * find nothing.
     */
    public int s3eWebViewRelease(int handle)
    {
		if (findWebView(handle) == null) {
            return 1; // S3E_RESULT_ERROR
        }

        s3eWebViewHide(handle);

        synchronized (m_Handles) {
        	m_Handles.put(handle, null);
        }

        return 0;
    }
  
    /**
     * Returns 2 if a modal view is already open. Otherwise it creates a semi-transparent view,
     * loads url and shows it fullscreen. It then blocks, yielding 20 ms at a time, until onKey
     * clears m_ModalHandle on Back.
     */
    public int s3eWebViewCreateModal(String url)
    {
		// A modal webview is already open
		if (m_ModalHandle != -1) {
            return 2;
        }

        m_ModalHandle = s3eWebViewCreate(true);
		
		s3eWebViewNavigate(m_ModalHandle, url);
        s3eWebViewShow(m_ModalHandle,0,0,0,0);

		if (findWebView(m_ModalHandle) == null) {
            return 1; // S3E_RESULT_ERROR
        }
		
		LoaderAPI.pushKeyListener(this);
		
		while (m_ModalHandle != -1)
		{
			LoaderAPI.s3eDeviceYield(20);
		}
		
		LoaderAPI.popKeyListener();
        return 0; // S3E_RESULT_SUCCESS
    }



    public int s3eWebViewNavigate(int handle, String url)
    {
		final WebView wv = findWebView(handle);

        if (wv == null) {
            return 1;
        }

		if (url.startsWith("rom://")) {
			url = "file:///android_asset/"+url.substring(6);
		} else if (url.startsWith("ram://")) {
			url = "file:///data/data/"+LoaderAPI.getActivity().getPackageName()+"/files/"+url.substring(6);
		}
		
		final String url2 = url;

		LoaderAPI.trace("Navigating to: "+url2);

        // The user agent is set on the calling thread; only the load is posted.
        if (m_UAString != null) {
            LoaderAPI.trace("UserAgent:"+m_UAString);
            wv.getSettings().setUserAgentString(m_UAString);
        }

        LoaderAPI.getActivity().LoaderThread().runOnOSThread(
				new Runnable() {
					public void run() {
						wv.loadUrl(url2);
						LoaderAPI.trace("Navigated to: "+url2);
					}
				});

        return 0;
    }
    
    public boolean s3eWebViewIsVisible(int handle)
    {
		WebView wv = findWebView(handle);
		if (wv == null) {
			return false;
		}
		
		return wv.isShown();
	}

    public int mpWebViewSetBackgroundColor(final int handle, final int color)
    {
    	final int[] returnValue = new int[1];
    	
    	LoaderAPI.getActivity().LoaderThread().runOnOSThread(

				new Runnable() {
					public void run() {
						WebView wv = findWebView(handle);
				   
					   if (wv == null) {
						   returnValue[0] = 1; // S3E_RESULT_ERROR
					   } else {
						   wv.setBackgroundColor(color);
						   returnValue[0] = 0; // S3E_RESULT_SUCCESS
					   }
				
					}
				});
    	
    	return returnValue[0];
    }
    
    // Implementation of OnKeyListener to enable WebView.
	public boolean onKey(View v, int keyCode, KeyEvent event) 
	{
		// Only Back with a modal view open is consumed; all other keys return false and pass on.
		// m_ModalHandle is cleared before the release so the wait loop in s3eWebViewCreateModal
		// ends.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Is there a modal webview?
			if (m_ModalHandle != -1) {
				LoaderAPI.trace("Quitting modal WebView");
				int oldmodal = m_ModalHandle;
				m_ModalHandle = -1;
				s3eWebViewRelease(oldmodal);
				
				// Trap the event.
				return true;
			}
		}
			
		return false;
	}

	// Implementation of OnTouchListener to enable WebView.
	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{
		// On a press or release, the touched view takes focus if it lacks it. Returning false
		// leaves the touch to the view's own handling.
		switch(event.getAction())
		{
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_DOWN:
			if (!v.hasFocus()) {			
				v.requestFocus();
			}
		}
			
		return false;
	}

    private WebView findWebView(int handle)
    {
		synchronized (m_Handles) {
			WebView wv = m_Handles.get(handle);

			if (wv == null)
			{
				LoaderAPI.trace("Invalid handle: "+handle);	
				return null;
			}

			return wv;
		}
    }

	/**
	 * Reverse lookup by identity, used by AccessWebClient to tag events. The loop runs under the
	 * map's lock because iterating a synchronized map needs it.
	 */
	private int findHandle(WebView wv)
    {
		int handle = -1;
		
        synchronized (m_Handles) {
            // Takes the key that maps to the view, or -1 for a view that is not (or no longer) in the map
            for (Integer h : m_Handles.keySet()) {
                if (m_Handles.get(h) == wv) {
                    handle = h;
                }
            }
        }

        return handle;
    }
    
   
}
