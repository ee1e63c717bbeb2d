/*
 * Signs a user in with a username and password, or through Google+, Facebook or Twitter, and
 * returns RESULT_OK to its caller once the server accepts the login. Each path gathers identity
 * data and hands it to an HTTP task. The social paths send a five-item array to the social login
 * endpoint: first name, last name, network user id, network name and email. Replies come back
 * through the task listener callbacks, which parse the JSON with one shared Gson instance.
 * Depending on the reply, the activity finishes, fetches the full profile, or opens a dialog for a
 * missing email or a new username, and each answer starts another request. The Google client
 * connects in onStart and disconnects in onStop, and its callbacks share the stored failure and
 * the progress dialog with the Google button handler.
 */
package io.studymode.cram.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.plus.PlusClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ppierson.t4jtwitterlogin.T4JTwitterLoginActivity;
import com.studymode.cram.R;

import io.studymode.cram.conn.NetworkManager;
import io.studymode.cram.fragment.dialog.GetEmailDialogFragment;
import io.studymode.cram.fragment.dialog.GetUserNameDialogFragment;
import io.studymode.cram.fragment.dialog.SimpleDialogFragment;
import io.studymode.cram.model.AuthLoginResponse;
import io.studymode.cram.model.ErrorLoginResponse;
import io.studymode.cram.model.ErrorResponse;
import io.studymode.cram.model.SocialLoginResponse;
import io.studymode.cram.prefs.SharedPrefs;
import io.studymode.cram.task.HttpExtraSocialLoginTask;
import io.studymode.cram.task.HttpLoginTask;
import io.studymode.cram.task.HttpRetrieveUserProfileAllDataTask;
import io.studymode.cram.task.HttpSocialLoginTask;
import io.studymode.cram.util.App;
import io.studymode.cram.util.AppLog;
import io.studymode.cram.util.AppWindow;
import io.studymode.cram.util.GaTracker;
import io.studymode.cram.util.StrUtils;
import io.studymode.cram.util.ToastUtils;
import io.studymode.cram.util.UrlBuilder;
import io.studymode.cram.util.UserUtils;
import io.studymode.cram.view.OpenSansEditText;
import io.studymode.cram.view.OpenSansTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the listener of every task and dialog it starts, so each one is given this activity
 * as its callback target.
 */
public class LoginActivity
    extends AppCompatActivity
    implements HttpLoginTask.OnListener, View.OnClickListener, HttpExtraSocialLoginTask.OnListener,
               HttpSocialLoginTask.OnListener, GetEmailDialogFragment.OnListener,
               GooglePlayServicesClient.ConnectionCallbacks,
               GooglePlayServicesClient.OnConnectionFailedListener,
               HttpRetrieveUserProfileAllDataTask.OnListener, GetUserNameDialogFragment.OnListener {
	
	/* Request */
    // This code is specific to your project; it just needs to be unique
    // between the different operations.
    private static final int REQUEST_CODE_SIGN_IN = 2;
    /**
     * Codes 2 and 3 are both treated as Google sign-in results in onActivityResult, code 1 goes to
     * the Twitter path, and any other code is passed to the Facebook session.
     */
    private static final int REQUEST_CODE_GET_GOOGLE_PLAY_SERVICES = 3;
    // This should be some new request number unique to this request.
    private static final int TWITTER_LOGIN_REQUEST_CODE = 1;
    /**
     * Filled from the Twitter login result and reused later when the user types an email, so both
     * must be set before loginCramUsingTwitter runs.
     */
    private String twitterUserId = "";
    private String twitterScreenName = "";

    /**
     * One Gson instance parses every server reply in this activity, often the same string into
     * several model classes.
     */
    private Gson gSon;

    private OpenSansEditText userNameEt;
	private OpenSansEditText passwordEt;
	private OpenSansTextView forgotPasswordTv;
	private ImageView twitterBtn;
    private ImageView facebookBtn;
    private ImageView googleBtn;
	
    /* Client used to interact with Google APIs. */
    private PlusClient mPlusClient;

    /* The last connection failure, resolved when the user clicks the
     * sign-in button.
     */
    private ConnectionResult mConnectionResult;
    
    /* A progress dialog to display when the user is connecting in
     * case there is a delay in any dialog dismissal caused by
     * calls to connect() and disconnect().
     */
    private ProgressDialog mConnectionProgressDialog;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        AppWindow.setActionBarTitleFont(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        gSon = new GsonBuilder().create();
        
        // The client is only built here and is connected in onStart; this activity is both
        // listener arguments, so it receives onConnected and onConnectionFailed.
        mPlusClient = new PlusClient.Builder(this, this, this)
                .setActions(
                        "http://schemas.google.com/AddActivity",
                        "http://schemas.google.com/BuyActivity")
                .build();
        
        final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
  
        userNameEt = ((OpenSansEditText) findViewById(R.id.sub_login_username_et));
		passwordEt = ((OpenSansEditText) findViewById(R.id.sub_login_password_et));
		forgotPasswordTv = ((OpenSansTextView) findViewById(R.id.sub_login_forgot_password_tv));
		twitterBtn = (ImageView) findViewById(R.id.sub_login_twitter_btn);
        facebookBtn = (ImageView) findViewById(R.id.sub_login_facebook_btn);
        googleBtn = (ImageView) findViewById(R.id.sub_login_google_plus_btn);
		
        // On devices that isKindleDevice flags, the Google button is removed from the layout
        // (GONE), leaving the password login and the other two networks.
        if (App.getInstance().isKindleDevice()) googleBtn.setVisibility(View.GONE);
        else googleBtn.setVisibility(View.VISIBLE);
        
        forgotPasswordTv.setOnClickListener(this);
        twitterBtn.setOnClickListener(this);
        facebookBtn.setOnClickListener(this);
        googleBtn.setOnClickListener(this);
        
        OpenSansTextView signInBtn = (OpenSansTextView) findViewById(R.id.sub_login_sign_in_btn);
        signInBtn.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View view)
			{
				handleLogInRequest();
			}
        });
        
        // Shown only when the Google button is tapped with no stored failure. onConnected
        // dismisses it, and onConnectionFailed checks whether it is showing to decide whether to
        // resolve the failure at once.
        mConnectionProgressDialog = new ProgressDialog(this);
        mConnectionProgressDialog.setMessage(getResources().getString(R.string.progress_view_signing_in_str));
        
        passwordEt.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent keyEvent)
			{
				// Only the key-down of Enter submits, so the matching key-up cannot send a second
				// request; returning true consumes the event.
				if (keyEvent.getAction() == KeyEvent.ACTION_DOWN
						&& keyCode == KeyEvent.KEYCODE_ENTER)
				{
					inputMethodManager
							.hideSoftInputFromWindow(
									passwordEt.getWindowToken(), 0);
					handleLogInRequest();
					return true;
				}
				return false;
			}
		});
        GaTracker.sendScreenView(R.string.screen_log_in);
    }
    
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow navigates to the parent activity declared for this screen rather
                // than only finishing it.
                NavUtils.navigateUpFromSameTask(this);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Because the client connects on every start, its callbacks run without any click: a
        // failure is only stored, while a success sends a social login straight away.
        mPlusClient.connect();
    }

    @Override
    public void onStop() {
        mPlusClient.disconnect();
        super.onStop();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // The display name is split on spaces, so "A B C" gives first name "A" and last name "B"
        // and drops "C"; a single word leaves the last name empty.
        try {
            String email;
            mConnectionProgressDialog.dismiss();
            String[] nameToken = mPlusClient.getCurrentPerson().getDisplayName().split(" ");

            String firstName = nameToken[0];
            String lastName = "";
            if (nameToken.length >= 2) {
                lastName = nameToken[1];
            }

            email = mPlusClient.getAccountName();

            String userId = mPlusClient.getCurrentPerson().getId();
            String networkName = "google";
            // register user via social plug-ins
            String[] paramStr = new String[]
                    {
                            firstName, lastName, userId, networkName, email
                    };

            new HttpSocialLoginTask(this, paramStr).execute(new String[]{"https://api.flashdeck.example/v2/user-social/"});

        } catch (NullPointerException e) {
            // A NullPointerException while reading the person data lands here: the user is asked
            // to retry and no login request is sent.
            ToastUtils.toastMsg(R.string.plus_generic_error_retry);
            return;
        } finally {
            // The finally block runs in both the success and the null case. It clears the account
            // chosen in this sign-in and restarts the connection, so the next connection does not
            // reuse that account.
            if (mPlusClient != null && mPlusClient.isConnected()) {
                mPlusClient.clearDefaultAccount();
                mPlusClient.disconnect();
                mPlusClient.connect();
            }
        }
    }

    @Override
    public void onDisconnected() {
    	AppLog.d("Google+ Disconnected");
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    	if (mConnectionProgressDialog.isShowing()) {
	    	// The user clicked the sign-in button already. Start to resolve
	        // connection errors. Wait until onConnected() to dismiss the
	        // connection dialog.
	        if (result.hasResolution()) {
	            try {
	                result.startResolutionForResult(this, REQUEST_CODE_SIGN_IN);
	            } catch (IntentSender.SendIntentException e) {
	                mPlusClient.connect();
	            }
	        }
    	}
        // Save the result and resolve the connection failure upon a user click.
        mConnectionResult = result;
    }

    @Override
    public void onFinishHttpLoginTask(String response)
    {
    	// A null reply means the task got nothing usable, and a generic error toast is the only
    	// feedback.
    	if (response == null)
    	{
    		ToastUtils.toastDefaultErrorMsg();
    	}
    	else
    	{
    		// The same JSON may be parsed three times, as a login, a social status and an error,
    		// and the shape that matches picks the branch; an access token marks success.
    		AuthLoginResponse authLoginResponse = gSon.fromJson(response, AuthLoginResponse.class);
    		if (authLoginResponse.access_token != null)
    		{
    			// A true result fetches the full profile for the returned user id, and the reply
    			// arrives in onFinishHttpRetrieveUserProfileAllDataTask; false finishes at once.
    			if (UserUtils.clearUserDataIfConflict(authLoginResponse))
    			{
	   				String url = UrlBuilder.getRetrieveUserProfileUrl(authLoginResponse.user_id);
	   				new HttpRetrieveUserProfileAllDataTask(this).execute(url);
    			}
    			else
    			{
    				// User does not change
    				handleStartMainActivity();
    			}
    		}
    		else // login fail or error occurred
    		{
    			SocialLoginResponse socialLoginResponse = gSon.fromJson(response, SocialLoginResponse.class);
    			// Status 3 asks for an email, and the answer is sent with the stored Twitter id
    			// and screen name; status 4 reports a taken username and asks for another.
    			if (socialLoginResponse.status == 3)
    			{
    				getTwitterEmail();
    			}
    			else if (socialLoginResponse.status == 4)
    			{
                    getUserName(socialLoginResponse.user_login);
    			}
    			else
    			{
    				// Any other status shows the server's error text; when the error field is
    				// absent, nothing is shown at all.
    				ErrorLoginResponse errorLoginResponse = gSon.fromJson(response, ErrorLoginResponse.class);
    				if (errorLoginResponse.error != null) ToastUtils.toastMsg(errorLoginResponse.error);
    			}
    		}
    	}
    }
    
	public void onFinishHttpRetrieveUserProfileAllDataTask(String response)
	{
		if (response == null)
		{
			ToastUtils.toastDefaultErrorMsg();
		}
		else
		{
			// Every non-null reply here is read as an ErrorResponse, and its error_description is
			// shown as a toast.
			ErrorResponse errorResponse = gSon.fromJson(response, ErrorResponse.class);
			ToastUtils.toastMsg(errorResponse.error_description);
		}
	}

    /**
	*
	* Function Name		: onActivityResult
	* Description		: A callback for the Google+, Twitter and Facebook login intents
	* Input Parameters	: requestCode - Integer - request code
	* 					  resultCode - Integer - code for whether operation return OK
	* 					  data - Intent - from activity
	*
	* */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	super.onActivityResult(requestCode, resultCode, intent);
    	
    	// After a successful resolution or a Play services install, the stored failure is cleared
    	// and the client reconnects, unless a connection is already live or under way; onConnected
    	// then continues the sign-in.
    	if (requestCode == REQUEST_CODE_SIGN_IN || requestCode == REQUEST_CODE_GET_GOOGLE_PLAY_SERVICES) {
            if (resultCode == RESULT_OK) {
                if (!mPlusClient.isConnected() && !mPlusClient.isConnecting()) {
                    // This time, connect should succeed.
                    mConnectionResult = null;
                    mPlusClient.connect();
                }
            }
        }
    	else if (requestCode == TWITTER_LOGIN_REQUEST_CODE)
        {
        	// The twitter login activity reports 1 on success and 2 on failure
        	if (resultCode == 1)
            {
        		// The Twitter session is logged out straight away; only the user id and screen
        		// name from the result extras are kept for the server login.
        		T4JTwitterLoginActivity.logOutOfTwitter(getApplicationContext());
        		
        		if (intent != null)
                {
        			Bundle extras = intent.getExtras();
                    
        			twitterUserId = extras.getString("com.studymode.memorizar.uri.twitter.userid");
                    twitterScreenName = extras.getString("com.studymode.memorizar.uri.twitter.screenname");
                    
                    // The first attempt sends an empty email; a status 3 reply then leads to the
                    // email dialog.
                    loginCramUsingTwitter("");
                }
            }
        	else if (resultCode == 2)
        	{
        		AppLog.d("TWITTER LOGIN FAIL");
        	}
        }
        else
        {
        	// Any other request code is taken to be the Facebook login and is passed to the active
        	// session, which drives the status callback set up in handleFacebookLogin.
        	Session.getActiveSession().onActivityResult(this, requestCode,
            		resultCode, intent);
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.sub_login_forgot_password_tv:
			{
				Intent intent = new Intent(this, ForgotPasswordActivity.class);
				startActivity(intent);
				break;
			}
			case R.id.sub_login_facebook_btn:
			{
				// Each social button checks the network first; when the check returns false, no
				// event is tracked and no login is started.
				if (NetworkManager.isNetworkAvailableWithToast(this))
				{
					GaTracker.sendEvent(R.string.cat_log_in, R.string.action_facebook, 0);
					handleFacebookLogin();
				}
				break;
			}
			case R.id.sub_login_twitter_btn:
			{
				if (NetworkManager.isNetworkAvailableWithToast(this))
				{
					GaTracker.sendEvent(R.string.cat_log_in, R.string.action_twitter, 0);
					handleTwitterLogin();
				}
				break;
			}
            case R.id.sub_login_google_plus_btn:
            {
                if (NetworkManager.isNetworkAvailableWithToast(this))
                {
                    GaTracker.sendEvent(R.string.cat_log_in, R.string.action_google_plus, 0);
                    handleGoogleLogin();
                }
                break;
            }
		}
	}
        
    /**
	*
	* This will prompt an intent to login using twitter
	*
	* */
    private void handleTwitterLogin()
    {
    	// Does nothing if the Twitter library already reports a connection; otherwise the result
    	// comes back to onActivityResult under request code 1.
    	if (!T4JTwitterLoginActivity.isConnected(this))
        {
            Intent intent = new Intent(this, T4JTwitterLoginActivity.class);
            
            // Add the api key and api secret as extras for the twitter login intent
            intent.putExtra("twitter_consumer_key", getString(R.string.twitter_consumer_key));
            intent.putExtra("twitter_consumer_secret", getString(R.string.twitter_consumer_secret));
            
            startActivityForResult(intent, TWITTER_LOGIN_REQUEST_CODE);
        }
    }

    /**
	*
	* This will start the login using Google+
	*
	* */
    private void handleGoogleLogin()
    {
        // Check for the presence of the Google Play Services APK
        int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // Missing or outdated Play services gets a fix dialog when the error is recoverable, and
        // its result returns under request code 3; otherwise only a toast appears.
        if (errorCode != ConnectionResult.SUCCESS)
        {
            if (GooglePlayServicesUtil.isUserRecoverableError(errorCode))
            {
                GooglePlayServicesUtil.getErrorDialog(errorCode, this, REQUEST_CODE_GET_GOOGLE_PLAY_SERVICES).show();
            }
            else
            {
            	ToastUtils.toastMsg(R.string.plus_generic_error);
            }
        }
        else
        {
        	// show dialog and do the sign in or error resolution
            if (mConnectionResult == null)
            {
                // With no stored failure, the dialog is shown and the connection started in
                // onStart finishes the flow through onConnected or onConnectionFailed. With a
                // stored failure, its resolution is started directly.
                mConnectionProgressDialog.show();
            }
            else
            {
                try
                {
                    mConnectionResult.startResolutionForResult(this, REQUEST_CODE_SIGN_IN);
                }
                catch (IntentSender.SendIntentException e)
                {
                    // Try connecting again.
                    mConnectionResult = null;
                    mPlusClient.connect();
                }
            }
        }
    }

	/**
	*
	* This will attempt to login to Cram using the credentials obtained from Facebook
	*
	* */
	private void handleFacebookLogin()
	{
		// Only the email permission is requested, because the social login array needs an email.
		List<String> permissionList = new ArrayList<String>();
		permissionList.add("email");
		
		openActiveSession(this, true, new

		Session.StatusCallback() {

	        // callback when session changes state
			public void call(final Session session, SessionState state,
					Exception exception) 
			{
	            // The callback can run for several session states; only an opened session sends
	            // the /me request.
	            if (session.isOpened())
	            {
	            	// make request to the /me API
	            	Request.executeMeRequestAsync(session, new Request.GraphUserCallback() 
	                {
						public void onCompleted(GraphUser graphUser, Response response)
						{
							if (graphUser != null)
							{
								String email = null;
								
								// The email is looked up first as a property and then in the raw
								// map; if both are null, the user is told and no login request is
								// sent.
								if (graphUser.getProperty("email") != null)
								{
									email = graphUser.getProperty("email").toString();
								}
								else if (graphUser.asMap().get("email") != null)
								{
									email = graphUser.asMap().get("email").toString();
								}
								
								if (email == null)
								{
									String appNameStr = getString(R.string.app_name);
		        					String toastMsg = getString(R.string.facebook_email_login_error, appNameStr);
		        					
									Toast.makeText(LoginActivity.this, toastMsg, Toast.LENGTH_LONG).show();
								}
								else
								{
									String[] paramStr = new String[]
			  			             {
			  			            		 graphUser.getFirstName(), graphUser.getLastName(),
			  			            		 graphUser.getId(), "facebook", email
			  			             };
			  			             
			  			           new HttpSocialLoginTask(LoginActivity.this, paramStr).execute(new String[]{"https://api.flashdeck.example/v2/user-social/"});
								}
							}
							// The token is closed and cleared after every /me reply, whether or
							// not a user came back, so each tap starts a fresh session.
							Session.getActiveSession().closeAndClearTokenInformation();
						}
	                });
	            }
	        }
		}, permissionList);
	}
	
	private static Session openActiveSession(Activity activity, boolean allowLoginUI, Session.StatusCallback callback, List<String> permissionList)
	{
		Session.OpenRequest openRequest = new Session.OpenRequest(activity).setPermissions(permissionList).setCallback(callback);
		
	    Session session = new Session.Builder(activity).build();
	    // The only caller passes allowLoginUI as true, so the session is always made active and
	    // opened for read; null returns only when the flag is false and no cached token was
	    // loaded.
	    if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState()) || allowLoginUI)
	    {
	        Session.setActiveSession(session);
	        session.openForRead(openRequest);
	        return session;
	    }
	    return null;
	}
	
    private void getTwitterEmail()
    {
        String appNameStr = getString(R.string.app_name);
        String twtitterEmailMessage = getString(R.string.get_email_str, appNameStr);

        // Only whether an email was stored before matters here: a non-empty value switches the
        // message, and the value itself is not passed to the dialog.
        String prevEnteredEmail = SharedPrefs.getInstance().getString("cram.social.login.email", "");
        // In case user has entered an email previously, show a different dialog message.
        if (!prevEnteredEmail.isEmpty())
        {
            twtitterEmailMessage = getResources().getString(R.string.prev_email_already_exist_str);
        }

        GetEmailDialogFragment.getInstance(twtitterEmailMessage).show(getSupportFragmentManager(), "GetEmailDialogFragment");
    }

    private void getUserName(String pName) {
        String message;
        if (pName == null) {
            message = getResources().getString(R.string.user_name_already_exists);
        } else {
            // With the name "abc", the message becomes "'abc' " followed by the taken-name text; a
            // null name shows the text alone.
            message = "'" + pName + "' " + getResources().getString(R.string.user_name_already_exists);
        }
        GetUserNameDialogFragment.getInstance(message).show(getSupportFragmentManager(), "GetUserNameDialogFragment");
    }

    private void loginCramUsingTwitter(String userEmail)
    {
        // The screen name fills the first-name slot and the last name is left empty, keeping the
        // same five-item order used by the other networks.
        String[] paramStr = new String[]
        	{
        		twitterScreenName, "", twitterUserId, "twitter", userEmail
        	};
        
        new HttpSocialLoginTask(this, paramStr).execute(new String[]{"https://api.flashdeck.example/v2/user-social/"});
    }

    @Override
	public void onGetEmailDialogPositiveClick(String twtitterEmail)
	{
		// An invalid email reopens the dialog with an invalid-input message, and this repeats for
		// each invalid entry.
		if (StrUtils.isValidEmail(twtitterEmail))
		{
			loginCramUsingTwitter(twtitterEmail);
		}
		else
		{
			GetEmailDialogFragment.getInstance(getResources().getString(R.string.previous_email_input_invalid_str))
					.show(getSupportFragmentManager(), "GetEmailDialogFragment");
		}
	}
	
    @Override
    public void onGetUserNameDialogPositiveClick(String pName) {
        // The chosen username is sent by a separate task to the same social endpoint, with this
        // activity as its listener.
        new HttpExtraSocialLoginTask(this, pName).execute(new String[] {"https://api.flashdeck.example/v2/user-social/"});
    }
	
	/**
	 * A public entry point that only delegates to handleStartMainActivity.
	 */
	public void onStartMainActivity()
	{
		handleStartMainActivity();
	}
	
	private void handleStartMainActivity()
	{
		// No activity is started here: the screen returns RESULT_OK with an empty intent to
		// whoever launched it and then closes.
		Intent result = new Intent();
		setResult(RESULT_OK, result);
        finish();
	}
	
	private void handleLogInRequest()
	{
		// Both fields are trimmed before checking, so input made only of spaces counts as empty.
		String userNameStr = userNameEt.getText().toString().trim();
		String passwordStr = passwordEt.getText().toString().trim();
		
		// The checks run in order and only the first failure is shown: "ab" fails the
		// three-character rule whatever the password, and "abc" with "12345" fails the
		// six-character rule.
		if (userNameStr.isEmpty() || passwordStr.isEmpty())
        {
        	SimpleDialogFragment.getInstance(0, "", getResources().getString(R.string.activity_sub_login_field_cant_empty_str))
        			.show(getSupportFragmentManager(), "SimpleDialogFragment");
        }
        else if (userNameStr.length() < 3)
        {
        	SimpleDialogFragment.getInstance(0, "", getResources().getString(R.string.activity_login_username_cant_less_than_three_str))
        			.show(getSupportFragmentManager(), "SimpleDialogFragment");
        }
        else if (passwordStr.length() < 6)
        {
        	SimpleDialogFragment.getInstance(0, "", getResources().getString(R.string.activity_change_password_password_less_than_six_str))
        			.show(getSupportFragmentManager(), "SimpleDialogFragment");
        }
        else
        {
        	// The login event is sent before the network check, so it is tracked even when no
        	// request goes out.
        	GaTracker.sendEvent(R.string.cat_log_in, R.string.action_classic, 0);

            if (NetworkManager.isNetworkAvailableWithToast(this))
        	{
	        	new HttpLoginTask(this, userNameStr, passwordStr).execute(new String[]{"https://api.flashdeck.example/v2/user/login"});
        	}
        }
	}
	
}
