/*
 * Hosts the mobile thrift website in a full-screen WebView and turns every navigation control into
 * a URL load. Bottom-bar buttons, action-bar menu items and a pop-down grid of buttons all end in
 * loadWebView, which loads the page and records it in the static TEMP_STATE_URL so the next
 * onCreate reopens it. Taps that need native screens, such as check-in and settings, start other
 * activities instead. The Facebook UiLifecycleHelper gets every lifecycle call so the session
 * survives between screens. A shared progress dialog is shown when a page starts and dismissed
 * when the chrome client reports 100 percent.
 */
package com.talmevik.ocgoodwill;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TableRow;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;

public class Goodwill extends Activity {
	/**
	 * Used as the Bundle key under which onSaveInstanceState stores the current URL.
	 */
	static final String STATE_URL = "http://m.thrift-app.example/home?appReq=1";
	/**
	 * Last URL passed to loadWebView; being static, it outlives this activity instance while the
	 * class stays loaded, and onCreate starts from it.
	 */
	static String TEMP_STATE_URL = "http://m.thrift-app.example/home?appReq=1";
	static int LAST_VIEW_FRAG = 0;

	private UiLifecycleHelper uiHelper;
	private WebView webView;
	private Button checkInButton;
	private Button eventsButton;
	private Button dealsButton;
	private Button settingsButton;
	/**
	 * Static so the static NavigationPopupWindow can reset the home icon after a choice is made.
	 */
	static ActionBar actionBar;
	/**
	 * Static so the WebViewClient and WebChromeClient callbacks can show and dismiss it; onCreate
	 * replaces it with a new dialog for each new instance.
	 */
	static ProgressDialog loadingProgress;
	static AlertDialog errorDialog;

	/**
	 * Reference to this activity, handed to the popup so its clicks can call back into loadWebView
	 * and buttonLoadNav.
	 */
	private Goodwill goodwill;

	/**
	 * Forwards every Facebook session state change to onSessionStateChange; the helper built in
	 * onCreate needs this callback.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_goodwill);
		goodwill = this;

		webView = (WebView) findViewById(R.id.content_webview);
		webView.setClickable(true);

		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setBuiltInZoomControls(false);
		
		webView.setWebViewClient(new GeoWebViewClient());

		// enable javascript
		webView.getSettings().setJavaScriptEnabled(true);

		// activate location
		webView.getSettings().setGeolocationEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.setWebChromeClient(new GeoWebChromeClient());

		// The helper must be created and given the saved state before the activity resumes,
		// because onResume, onPause and onSaveInstanceState all forward to it.
		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);
		
		loadingProgress = new ProgressDialog(this);
		loadingProgress.setTitle("Loading");
		loadingProgress.setMessage("Please Wait");
		
		actionBar = getActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setIcon(R.drawable.hambuger_logo);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.show();

		checkInButton = (Button) findViewById(R.id.check_in_nav);
		eventsButton = (Button) findViewById(R.id.events_nav);
		dealsButton = (Button) findViewById(R.id.deals_nav);
		settingsButton = (Button) findViewById(R.id.settings_nav);

		// Check-in is the only bottom button that opens a native screen; events and deals load
		// resource URLs into the web view.
		checkInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Goodwill.this, ShareListActivity.class);
				startActivity(intent);
			}
		});

		eventsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String path = getString(R.string.main_nav_events_link);
				Log.e("GOODWILL-WebViewClient", "eventsButton path - " + path);
				loadWebView(path);
			}
		});

		dealsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadWebView(getString(R.string.main_nav_deals_link));
			}
		});

		// The first page is whatever loadWebView last recorded, or the home URL on a fresh start.
		webView.loadUrl(TEMP_STATE_URL);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the web view's own history first and only closes the activity once there is
		// nothing left to go back to; returning true consumes the key so the default handling
		// doesn't also finish the activity.
		if (event.getAction() == KeyEvent.ACTION_DOWN && webView.getVisibility() == View.VISIBLE) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (webView.canGoBack())
					webView.goBack();
				else
					finish();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.goodwill, menu);
		return true;	
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		System.out.println("[Goodwill] - onOptionsItemSelected");
		boolean returnValue = false;
		// The home icon switches to its "on" image and opens the grid popup anchored below it;
		// NavigationPopupWindow.onClick switches the icon back.
		if (item.getItemId() == android.R.id.home) {
			System.out.println("HOME ICON ItemSelected = " + item.getItemId() + " - ");
			actionBar.setIcon(R.drawable.hambuger_logo_on);
			NavigationPopupWindow popupWindow = new NavigationPopupWindow(
					findViewById(android.R.id.home), goodwill);
			popupWindow.showLikePopDownMenu();
		} else {

			UrlManager urlManager = new UrlManager();
			String urlPath = urlManager.getNavigationUrl(this, item.getItemId());

			// A null URL means UrlManager has no page for this item, so false is returned and the
			// system may handle the item.
			if (urlPath != null) {
				loadWebView(urlPath);
				returnValue = true;
			}
		}
		return returnValue;
	}

	/**
	 * Pop-down grid of navigation buttons; each button either opens the login screen (settings) or
	 * is mapped by UrlManager to a page loaded into the owning activity's web view.
	 */
	private static class NavigationPopupWindow extends BetterPopupWindow implements
			View.OnClickListener {
		
		public Goodwill mainActivity;

		public NavigationPopupWindow(View anchor, Goodwill goodwill) {
			super(anchor);
			mainActivity = goodwill;
		}

		@Override
		protected void onCreate() {

			ViewGroup root = (ViewGroup) ((LayoutInflater) anchor.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
							R.layout.popup_grid_layout, null);

			// Only Buttons that are direct children of a TableRow, which is itself a direct child
			// of the root, get this listener; buttons nested deeper or placed outside a row stay
			// unwired.
			int icount = root.getChildCount();
			
			// route every button in the grid's table rows to this popup
			for(int i=0; i<icount; i++) {
				View v = root.getChildAt(i);
				if(v instanceof TableRow) {
					TableRow row = (TableRow) v;
					int jcount = row.getChildCount();
					for(int j=0; j<jcount; j++) {
						View item = row.getChildAt(j);
						if(item instanceof Button) {
							item.setOnClickListener(this);
						}	
					}
				}
			}

			setContentView(root);
		}

		@Override
		public void onClick(View v) {
			// Settings goes through buttonLoadNav so the popup and any other caller share the same
			// login-screen launch.
			if(v.getId() == R.id.settings_nav) {
				mainActivity.buttonLoadNav(v);
			}
			else {
			UrlManager urlManager = new UrlManager();
			String urlPath = urlManager.getNavigationUrl(anchor.getContext(), v.getId());
			System.out.println("[Goodwill] - NavigationPopupWindow - urlPath = " + urlPath);
			mainActivity.loadWebView(urlPath);
			}
			// Runs for both branches so the home icon always returns to its normal image and the
			// popup closes after any choice.
			actionBar.setIcon(R.drawable.hambuger_logo);
			dismiss();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Stored before calling super so the URL is in the bundle the framework saves.
		savedInstanceState.putString(STATE_URL, TEMP_STATE_URL);
		super.onSaveInstanceState(savedInstanceState);
		uiHelper.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		uiHelper.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		uiHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The dialog belongs to this activity's window, so it is closed before the activity is
		// gone.
		loadingProgress.dismiss();
		uiHelper.onDestroy();
	}

	/**
	 * Loads the URL first and then records it, so TEMP_STATE_URL always holds the most recent page
	 * asked for, even if the load later fails.
	 */
	void loadWebView(String url) {
		System.out.println("[Goodwill] - loadWebView");
		Log.e("GOODWILL-loadWebView", "url - " + url);
		webView.loadUrl(url);
		TEMP_STATE_URL = url;
	}

	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
	}

	
	/**
	 * Settings opens the login activity with SHOW=LOGINLOGOUT; any other id is turned into a page
	 * URL by UrlManager and loaded in the web view.
	 */
	public void buttonLoadNav(View v) {
		Log.e("GOODWILL-buttonLoadNav", "Inside");
		if(v.getId() == R.id.settings_nav)
		{
			Log.e("GOODWILL-buttonLoadNav", "settings_nav button clicked");
			
			Intent intent = new Intent(Goodwill.this, LoginUsingActivityActivity.class);
			intent.putExtra("SHOW", "LOGINLOGOUT");
			startActivity(intent);
		}
		else {
			UrlManager urlManager = new UrlManager();
			String urlPath = urlManager.getNavigationUrl(this, v.getId());
			Log.e("GOODWILL-buttonLoadNav", "urlPath - " + urlPath);
			loadWebView(urlPath);
		}
	}

	
	public void makePhoneCall(String url) {
		Log.e("GOODWILL", "makePhoneCall - " + url);
		// ACTION_DIAL opens the dialer with the number filled in; the user still has to place the
		// call.
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
        startActivity(intent);
	}
	
	public class GeoWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.e("GOODWILL", "shouldOverrideUrlLoading - loading url");
			
			if(url.startsWith("tel:")) {
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
		        startActivity(intent);
		        return true;
			}
			if (url.startsWith("http:") || url.startsWith("https:")) {
	            view.loadUrl(url);
	        }
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if(loadingProgress != null)
			if(!loadingProgress.isShowing()) {
				loadingProgress.show();
			}
		}

	}


	public class GeoWebChromeClient extends WebChromeClient {

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			Log.e("GOODWILL", "GeoWebChromeClient - onGeolocationPermissionsShowPrompt");
			// Grants location access to every requesting origin, and the final true asks WebView
			// to remember the grant, so that origin is not prompted again.
			callback.invoke(origin, true, true);
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			Log.e("GOODWILL", "GeoWebChromeClient - onProgressChanged - " + newProgress);
			// WebView reports progress from 0 to 100 and this scales it by 100, so a reported 40
			// becomes 4000.
			loadingProgress.setProgress(newProgress*100);
			if(newProgress == 100) {
				if(loadingProgress != null)
					loadingProgress.dismiss();
			}
		}
	}
}
