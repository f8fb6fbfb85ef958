/*
 * Shows the share item chosen elsewhere in the app and posts the user's comment, together with the
 * place's name, address and coordinates, to their Facebook feed. The active Facebook session is
 * reused, restored from saved state or created in onCreate, and it is opened silently if a cached
 * token exists. Publish permission is requested only when a post is attempted;
 * pendingPublishReauthorization records that, and the status callback resumes posting once the
 * session reports an updated token. The post itself runs in an AsyncTask. A toast reports the
 * outcome and the activity finishes.
 */
package com.talmevik.ocgoodwill;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class ShareItemActivity extends Activity {
   	/**
   	 * The one permission a feed post needs; postToFacebook checks for it before every post.
   	 */
   	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
	/**
	 * Key under which onSaveInstanceState stores pendingPublishReauthorization.
	 */
	private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
	private static final String POST_ACTION_PATH = "me/feed";
    private UiLifecycleHelper uiHelper;
    /**
     * True only between asking Facebook for publish permission and the callback that reports the
     * updated token; while it is true, that callback starts the post.
     */
    private boolean pendingPublishReauthorization = false;
	private TextView nameView;
	private TextView addressView;
	private TextView phoneView;
    private Button postButton;
	private Button facebookButton;
    private ShareListItem shareItem;
    private TextView descTextView;
	private EditText commentText;
	private ProgressDialog progressDialog;
	static ActionBar actionBar;
    
    /**
     * Every session change first checks for a pending post and then refreshes the view, so the
     * status text and button follow login and logout.
     */
    private Session.StatusCallback statusCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state,
                Exception exception) {
            onSessionStateChange(session, state, exception);
            updateView();
        }
    };
    
    /**
     * Typed view of the Graph response; a non-null id is what counts as a successful post in
     * onPostExecute.
     */
    private interface PostResponse extends GraphObject {
        String getId();
    }

	/**
	 * True when every string in subset is in superset, so an empty subset always passes. For
	 * example, [publish_actions] against [basic_info] returns false.
	 */
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
	    for (String string : subset) {
	        if (!superset.contains(string)) {
	            return false;
	        }
	    }
	    return true;
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_item);
		
        uiHelper = new UiLifecycleHelper(this, statusCallback);
        uiHelper.onCreate(savedInstanceState);

        GoodwillApplication app = (GoodwillApplication) getApplicationContext();
		// This item must already have been set in GoodwillApplication; updateView dereferences it,
		// so a null item throws.
		shareItem = app.getSelectedShareItem();
		nameView = (TextView) findViewById(R.id.txtShareName);
		addressView = (TextView) findViewById(R.id.txtShareAddress);
        postButton = (Button) findViewById(R.id.btnPostItem);
		facebookButton = (Button) findViewById(R.id.facebook_button);
		descTextView = (TextView) findViewById(R.id.statusTextFb);
		commentText = (EditText) findViewById(R.id.txtShareComment);
		phoneView = (TextView) findViewById(R.id.txtSharePhone);

        
		// The session is made active before anything else reads it, so Session.getActiveSession in
		// updateView and in the click handlers never returns null afterwards.
		Session session = Session.getActiveSession();
        if (session == null) {
            if (savedInstanceState != null) {
                session = Session.restoreSession(this, null, statusCallback,
                        savedInstanceState);
            }
            if (session == null) {
                session = new Session(this);
            }
            Session.setActiveSession(session);
            // CREATED_TOKEN_LOADED means a cached token was found, so the session is opened for
            // read without showing login UI.
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                session.openForRead(new Session.OpenRequest(this)
                        .setCallback(statusCallback));
            }
        }

		actionBar = getActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setIcon(R.drawable.top_icon);
		actionBar.setTitle("Status Update");
		actionBar.show();
		
        updateView();
	}
	
    protected void onSessionStateChange(Session session, SessionState state,
            Exception exception) {
		// OPENED_TOKEN_UPDATED is the state reported after new permissions are granted. The flag
		// is cleared before posting so a repeated callback can't post twice.
		if (pendingPublishReauthorization && state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
			pendingPublishReauthorization = false;
			postToFacebook();
		}
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Login and permission screens return here; the helper must see their results for the
        // session to change state.
        uiHelper.onActivityResult(requestCode, resultCode, data);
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
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No menu is inflated, so only the home/up item appears in the action bar.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.e("GOODWILL-ShareItemActivity", "onOptionsItemSelected");
		// Any item, in practice the up arrow, closes this screen and returns to the previous one.
		finish();

		return true;
	}

	

	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(PENDING_PUBLISH_KEY, pendingPublishReauthorization);
        uiHelper.onSaveInstanceState(outState);
    }

	
	private void updateView() {
		nameView.setText(shareItem.getDisplayName());
		String addressTitle = "<b>Address:</b>";
		// The bold "Address:" title is followed by the street on one line and "city, state, zip"
		// on the next; TextUtils.concat keeps the bold span from Html.fromHtml.
		String addressText = "\n" + shareItem.getAddress() + "\n" + shareItem.getCity() + ", " + shareItem.getState() + ", " + shareItem.getZip();
		addressView.setText(TextUtils.concat(Html.fromHtml(addressTitle), addressText));
		String phoneText = "Phone:\n" + shareItem.getPhone();
		phoneView.setText(phoneText);
        Session session = Session.getActiveSession();
        // Both branches wire the button the same way and differ only in the description text;
        // postToFacebook itself deals with the logged-out case.
        if (session.isOpened()) {
			descTextView.setText(R.string.status_desc_fb_text_logout);
			postButton.setClickable(true);
			postButton.setText("Send Status");
			postButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
						postShareItem(v);
				    }
				});
		} else  {
			descTextView.setText(R.string.status_desc_fb_text_login);
			postButton.setClickable(true);
			postButton.setText("Send Status");
			postButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					postShareItem(v);
				}
			});
		} 
		facebookButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The session state is checked at click time, not when updateView ran, so the
				// button toggles correctly even if the view wasn't refreshed.
				if (Session.getActiveSession().isOpened()) {
					logoutFacebookOnClick();
				} else {
					loginFacebookOnClick();
				}
			}
		});
    }
	
		
	public void postShareItem(View v) {
		Log.e("GOODWILL-ShareItemActivity", "postShareItem - start");
		// Only the post button starts a post; the id check lets this method be attached to other
		// views without side effects.
		if(v.getId() == R.id.btnPostItem)
		{
			postToFacebook();
		}
		Log.e("GOODWILL-ShareItemActivity", "postShareItem - end");
	}
	
	private void postToFacebook() {
		Log.e("GOODWILL-ShareItemActivity", "postToFacebook Start");
        Session session = Session.getActiveSession();
		if (session.isOpened()) {
			List<String> permissions = session.getPermissions();
		    			// Without publish permission, the post is deferred: the flag is set,
		    			// permission is requested, and onSessionStateChange calls this method
		    			// again after the token is updated.
		    			if (!isSubsetOf(PERMISSIONS, permissions)) {
		    				pendingPublishReauthorization = true;
		        			Session.NewPermissionsRequest newPermissionsRequest = new Session
		                    .NewPermissionsRequest(this, PERMISSIONS);
		        			session.requestNewPublishPermissions(newPermissionsRequest);
		        			return;
		    			}
								
		    	// Shown on the UI thread before the task starts; both result paths below dismiss
		    	// it.
		    	progressDialog = ProgressDialog.show(ShareItemActivity.this, "", getString(R.string.progress_dialog_text), true);

		    	AsyncTask<Void, Void, Response> task = new AsyncTask<Void, Void, Response>() {
	
		    		@Override
		    		protected Response doInBackground(Void... params) {
		    			Bundle postParams = new Bundle();
		    			postParams.putString("title", shareItem.getDisplayName());
		    			postParams.putString("latitude", shareItem.getAddressLatitude());
		    			postParams.putString("longitude", shareItem.getAddressLongitude());
		    			// Appending "" turns the Editable into a String for the bundle.
		    			postParams.putString("message", commentText.getText() + "");
		    			postParams.putString("picture", "http://www.thrift-app.example/mobile-app-icon.png");
		    			postParams.putString("caption",shareItem.getAddress() + " " + shareItem.getCity() + ", " + shareItem.getState() + " " + shareItem.getZip());
		    			postParams.putString("name",shareItem.getDisplayName());
		    			postParams.putString("link", "http://www.thrift-app.example/");
		 
		    			Request request = new Request(Session.getActiveSession(), POST_ACTION_PATH, postParams, HttpMethod.POST);
		    			Log.e("GOODWILL-ShareItemActivity", "request - " +request.toString());
		    			// executeAndWait blocks, which is why the request runs in doInBackground
		    			// rather than on the UI thread.
		    			return request.executeAndWait();
		    		}
		 
		    		@Override
		    		protected void onPostExecute(Response response) {
		    			 Log.e("GOODWILL-ShareItemActivity", "onPostExecute - " + response.toString());
		    	    	PostResponse postResponse = response.getGraphObjectAs(PostResponse.class);
		    	    	// Success requires a returned post id; any other response, including one
		    	    	// with no graph object, is handled as an error. Both paths finish the
		    	    	// activity.
		    	    	if (postResponse != null && postResponse.getId() != null) {
		    	    	    Toast.makeText(ShareItemActivity.this, getString(R.string.success_msg), Toast.LENGTH_LONG).show();
		    	    	    finishActivity();
		    	    	} 
		    	    	else {
		    	    		FacebookRequestError error = response.getError();
		    	    		handleError(error);
		    	    	}
		    	    	Log.e("GOODWILL-ShareItemActivity", "onPostExecute Done");
		    	    	progressDialog.dismiss();
		    		}
		    		
		    		private void handleError(FacebookRequestError error) {
		    			Log.e("GOODWILL-ShareItemActivity", "FacebookRequestError - " + error.getErrorMessage());
		    	    	Toast.makeText(ShareItemActivity.this, "Error posting to facebook", Toast.LENGTH_LONG).show();
		    	    	finishActivity();
		    			Log.e("GOODWILL-ShareItemActivity", "handleError Done");
		    			progressDialog.dismiss();
		    		}
		    	};
		 
		    	task.execute();
		}
		else {
			// When logged out, a toast and a dialog are shown, and OK opens the same login screen
			// that Goodwill's settings button uses.
			Toast.makeText(ShareItemActivity.this, "Please login to facebook first", Toast.LENGTH_LONG).show();
			new AlertDialog.Builder(this)
		    .setTitle(R.string.title_not_logged_in)
		    .setMessage(R.string.text_not_logged_in_to_fb)
		    .setPositiveButton(R.string.ok,  new DialogInterface.OnClickListener() {
		    	@Override
		    	public void onClick(DialogInterface dialog, int which) {
		    		Log.e("GOODWILL-ShareItemActivity", "settings_nav button clicked");
		    		
		    		Intent intent = new Intent(ShareItemActivity.this, LoginUsingActivityActivity.class);
		    		intent.putExtra("SHOW", "LOGINLOGOUT");
		    		startActivity(intent);
		    	}
		    })
		    .setNegativeButton(R.string.cancel, null)
		    .show();
			
		}
		
	}
	
	private void loginFacebookOnClick() {
		Session session = Session.getActiveSession();
		// A session that is neither opened nor closed can still be opened in place. A closed one
		// can't be reopened, so openActiveSession with login UI allowed creates and opens a new
		// active session.
		if (!session.isOpened() && !session.isClosed()) {
			session.openForPublish(new Session.OpenRequest(this).setCallback(statusCallback));
		} 
		else {
			Session.openActiveSession(this, true, statusCallback);
		}
	}

	private void logoutFacebookOnClick() {
	    Session session = Session.getActiveSession();
	    if (!session.isClosed()) {
	        // Also clears the cached token, so the next onCreate won't reopen the session
	        // silently.
	        session.closeAndClearTokenInformation();
	    }
	    updateView();
	}
	
	/**
	 * Used by the AsyncTask callbacks to close this screen after a post attempt.
	 */
	private void finishActivity() {
		finish();
	}

}
