/*
 * Runs the sign-up screen, offering classic sign-up with username, password and email, plus social
 * sign-up through Facebook, Twitter and Google+. Each social path builds a five-item array (first
 * name, last name, provider id, provider tag, email) and runs HttpSocialLoginTask;
 * onFinishHttpLoginTask then finishes the screen, fetches the profile, or opens a dialog asking
 * for a missing email (status 3) or a new username (status 4), and those dialogs' callbacks send
 * the login again. Classic sign-up goes from handleSignUpRequest through HttpSignUpTask to
 * onFinishHttpSignUpTask, which wipes local data, stores the new token and fetches the profile.
 * PlusClient connects in onStart and disconnects in onStop, and onActivityResult routes the
 * Google, Twitter and Facebook results by request code.
 */
package io.studymode.cram.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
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
import io.studymode.cram.data.DbHelper;
import io.studymode.cram.fragment.dialog.GetEmailDialogFragment;
import io.studymode.cram.fragment.dialog.GetUserNameDialogFragment;
import io.studymode.cram.fragment.dialog.SimpleDialogFragment;
import io.studymode.cram.model.AuthLoginResponse;
import io.studymode.cram.model.ErrorLoginResponse;
import io.studymode.cram.model.ErrorResponse;
import io.studymode.cram.model.SocialLoginResponse;
import io.studymode.cram.prefs.SharedPrefs;
import io.studymode.cram.task.HttpExtraSocialLoginTask;
import io.studymode.cram.task.HttpRetrieveUserProfileAllDataTask;
import io.studymode.cram.task.HttpSignUpTask;
import io.studymode.cram.task.HttpSocialLoginTask;
import io.studymode.cram.util.App;
import io.studymode.cram.util.AppLog;
import io.studymode.cram.util.AppWindow;
import io.studymode.cram.util.GaTracker;
import io.studymode.cram.util.Parser;
import io.studymode.cram.util.StrUtils;
import io.studymode.cram.util.ToastUtils;
import io.studymode.cram.util.UrlBuilder;
import io.studymode.cram.util.UserUtils;
import io.studymode.cram.view.ClickSpan;
import io.studymode.cram.view.OpenSansEditText;
import io.studymode.cram.view.OpenSansTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is the listener for every task and dialog it starts, so each asynchronous result
 * comes back into one of the callback methods below on this same instance.
 */
public class JoinActivity extends AppCompatActivity implements View.OnClickListener, 
	GetEmailDialogFragment.OnListener, HttpRetrieveUserProfileAllDataTask.OnListener, HttpSocialLoginTask.OnListener, HttpSignUpTask.OnListener, GooglePlayServicesClient.ConnectionCallbacks ,
	GooglePlayServicesClient.OnConnectionFailedListener, GetUserNameDialogFragment.OnListener, HttpExtraSocialLoginTask.OnListener
{
	/**
	 * Request codes let onActivityResult tell results apart; any code not matched there is passed
	 * to the active Facebook Session, so a new code must be handled before that final branch.
	 */
	private static final int REQUEST_CODE_SIGN_IN = 2;
    private static final int REQUEST_CODE_GET_GOOGLE_PLAY_SERVICES = 3;
    private static final int TWITTER_LOGIN_REQUEST_CODE = 1;
    
	private OpenSansEditText userNameEt;
	private OpenSansEditText passwordEt;
	private OpenSansEditText emailAddressEt;
	
	private ImageView twitterBtn;
	private ImageView facebookBtn;
	private ImageView googleBtn;
	private OpenSansTextView joinTermPolicyTv;

	/**
	 * One Gson instance parses the social login reply into up to three shapes in
	 * onFinishHttpLoginTask.
	 */
	private Gson gSon;
	/**
	 * Filled from the Twitter login result and kept so loginCramUsingTwitter can resend them once
	 * the email dialog supplies an email; empty until a Twitter login succeeds.
	 */
	private String twitterUserId = "";
	private String twitterScreenName = "";
	
	/**
	 * Besides showing progress, whether this dialog is showing tells onConnectionFailed that the
	 * user has already pressed the Google button.
	 */
	private ProgressDialog mConnectionProgressDialog;
    private PlusClient mPlusClient;
    /**
     * Last connection failure reported by PlusClient, or null when none is pending;
     * handleGoogleLogin resolves it on the next button press.
     */
    private ConnectionResult mConnectionResult;
    
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_join);
		AppWindow.setActionBarTitleFont(this);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		gSon = new GsonBuilder().create();
		
		// Initialize the PlusClient connection.
        mPlusClient = new PlusClient.Builder(this, this, this).setActions("http://schemas.google.com/AddActivity",
        		"http://schemas.google.com/BuyActivity").build();
		
        // Declared final so the anonymous key listener below can use it.
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        
		userNameEt = (OpenSansEditText) findViewById(R.id.join_username_et);
		passwordEt = (OpenSansEditText) findViewById(R.id.join_password_et);
		emailAddressEt = (OpenSansEditText) findViewById(R.id.join_email_address_et);
		
		twitterBtn = (ImageView) findViewById(R.id.join_twitter_btn);
		facebookBtn = (ImageView) findViewById(R.id.join_facebook_btn);
		googleBtn = (ImageView) findViewById(R.id.join_google_plus_btn);
		
		joinTermPolicyTv = (OpenSansTextView) findViewById(R.id.join_term_policy_tv);
		String strTermService = getResources().getString(R.string.activity_join_term_service_str);
		// Each clickify call marks one substring of the same TextView; the boolean extra tells
		// TermPolicyActivity which page to show (true for terms here, false for privacy below).
		clickify(joinTermPolicyTv, strTermService, new ClickSpan.OnClickListener()
		{
	        @Override
	        public void onClick()
	        {
	        	Intent intent = new Intent(JoinActivity.this, TermPolicyActivity.class);
	        	intent.putExtra("cram.is.term.shown", true);
	        	startActivity(intent);
	        }

	    });
		
		String strPrivacyPolicy = getResources().getString(R.string.activity_join_privacy_policy_str);
		clickify(joinTermPolicyTv, strPrivacyPolicy, new ClickSpan.OnClickListener()
		{
	        @Override
	        public void onClick()
	        {
	        	Intent intent = new Intent(JoinActivity.this, TermPolicyActivity.class);
	        	intent.putExtra("cram.is.term.shown", false);
	        	startActivity(intent);
	        }

	    });
		
		/*
		 * Removed GooglePlus in Kindle Fire devices
		 */
		if(App.getInstance().isKindleDevice())
		{
			// The Google+ button is hidden when App reports isKindleDevice, so that path cannot
			// start there.
			googleBtn.setVisibility(View.GONE);
		}
		else
		{
			googleBtn.setVisibility(View.VISIBLE);	
		}
		
		twitterBtn.setOnClickListener(this);
		facebookBtn.setOnClickListener(this);
		googleBtn.setOnClickListener(this);
		
		// Progress bar to be displayed if the connection failure is not resolved.
        mConnectionProgressDialog = new ProgressDialog(this);
        mConnectionProgressDialog.setMessage(getResources().getString(R.string.progress_view_signing_in_str));
	    
        // Pressing Enter in the email field, the last one in the form, submits it; only
        // ACTION_DOWN is handled so the matching key-up does not submit a second time.
        emailAddressEt.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
	            {
					// The password field's window token is the same window as the email field's,
					// so it closes the keyboard.
					imm.hideSoftInputFromWindow(passwordEt.getWindowToken(), 0);
					
					handleSignUpRequest();
					
	            	return true;
	            }
				
				return false;
			}
		});
        
        GaTracker.sendScreenView(R.string.screen_sign_up);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
        switch (item.getItemId())
        {
        	case android.R.id.home:
        		// The Up button navigates one level up in the application structure.
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        
        return super.onOptionsItemSelected(item);
    }
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// Paired with the disconnect in onStop so the client is connected only while the screen is
		// visible.
		mPlusClient.connect();
	}
	
	@Override
    public void onStop()
	{
		mPlusClient.disconnect();
		super.onStop();
	}
	
	@Override
	public void onConnected(Bundle connectionHint)
	{
		try
		{
			// Dismissing here ends the wait that handleGoogleLogin or onConnectionFailed started.
			mConnectionProgressDialog.dismiss();
			
			String googlePlusDisplayName = mPlusClient.getCurrentPerson().getDisplayName();
					
			String firstName;
			String lastName = "";
			
			// Splits on single spaces: "Mary Ann Smith" gives first "Mary" and last "Ann" with the
			// third word dropped, and a one-word name leaves last name empty.
			String[] parts = googlePlusDisplayName.split(" ");
			firstName = parts[0];
			
			if(parts.length >= 2)
			{
				lastName = parts[1];
			}
			
			String googlePlusEmail = mPlusClient.getAccountName();
			
			String googlePlusId = mPlusClient.getCurrentPerson().getId();
			
			/*
			 * Start social login using Google
			 */
		    String loginUrl = "https://api.flashcards.example/v2/user-social/";
		    // Same field order as the Facebook and Twitter arrays: first name, last name, provider
		    // id, provider tag, email.
		    String [] userInfo = {firstName, lastName, googlePlusId, "google", googlePlusEmail};
		    HttpSocialLoginTask myTask = new HttpSocialLoginTask(JoinActivity.this, userInfo);
		    myTask.execute(loginUrl);
	    }
		catch(NullPointerException e)
		{
			// A NullPointerException anywhere in the block, such as a null person or display name,
			// ends in a retry toast instead of a crash; the finally block still runs.
			ToastUtils.toastMsg(R.string.plus_generic_error_retry);
		}
	    finally
	    {
	    	// Clear the chosen account and reconnect so the next sign-in starts fresh
        	if((mPlusClient != null) && mPlusClient.isConnected())
        	{
        		mPlusClient.clearDefaultAccount();
                mPlusClient.disconnect();
                mPlusClient.connect();
        	}
	    }
	}
	
	@Override
	public void onDisconnected()
	{
		AppLog.d("Google+ Disconnected");
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult result)
	{
		// A showing dialog means the Google button was pressed, so the failure is resolved now
		// rather than waiting for another press.
		if(mConnectionProgressDialog.isShowing())
		{
			// The user clicked the sign-in button already. Start to resolve
			// connection errors. Wait until onConnected() to dismiss the
			// connection dialog.
			if(result.hasResolution())
			{
				try
				{
					result.startResolutionForResult(this, REQUEST_CODE_SIGN_IN);
		        }
				catch(IntentSender.SendIntentException e)
				{
					// If the resolution intent cannot be sent, connecting again lets a fresh
					// failure or success arrive through the callbacks.
					mPlusClient.connect();
		        } 
			}
		}

		// Save the result and resolve the connection failure upon a user click.
		mConnectionResult = result;
	}

	@Override
	public void onFinishHttpLoginTask(String result)
	{
		// A null result gets only the default error toast and no further step.
		if(result == null)
		{
			ToastUtils.toastDefaultErrorMsg();
		}
		else
		{
			// Presence of access_token marks success; without it the same JSON is parsed again as
			// a status reply and then as an error reply.
			AuthLoginResponse authResponse = gSon.fromJson(result, AuthLoginResponse.class);
			
			if(authResponse.access_token != null)
			{
				// A true result leads to fetching the full profile for the returned user id; false
				// finishes the screen straight away.
				if(UserUtils.clearUserDataIfConflict(authResponse))
				{
					String retrieveUserProfileUrl = UrlBuilder.getRetrieveUserProfileUrl(authResponse.user_id);
					HttpRetrieveUserProfileAllDataTask retrieveUserProfileTask = new HttpRetrieveUserProfileAllDataTask(this);
					retrieveUserProfileTask.execute(retrieveUserProfileUrl);
				}
				else
				{
					handleStartMainActivity();
				}
			}
			else
			{
				SocialLoginResponse socialLoginResponse = gSon.fromJson(result, SocialLoginResponse.class);
				// Status 3 asks the user for an email and status 4 for another username; each
				// dialog's positive callback sends a new request.
				if(socialLoginResponse.status == 3)
				{
					getTwitterEmail();
				}
				else if(socialLoginResponse.status == 4)
				{
					getUserName(socialLoginResponse.user_login);
				}
				else
				{
					ErrorLoginResponse errResponse = gSon.fromJson(result, ErrorLoginResponse.class);
					
					// Any other status with no error text ends silently, leaving the user on this
					// screen.
					if(errResponse.error != null)
					{
						ToastUtils.toastMsg(errResponse.error);
					}
				}
			}				
		}
	}

	@Override
	public void onFinishHttpRetrieveUserProfileAllDataTask(String result)
	{
		if(result == null)
		{
			ToastUtils.toastDefaultErrorMsg();
		}
		else
		{
			// Any non-null reply is parsed as ErrorResponse and its description shown.
			ErrorResponse errResponse = gSon.fromJson(result, ErrorResponse.class);
			ToastUtils.toastMsg(errResponse.error_description);
		}
	}
	
	@Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent)
	{
        super.onActivityResult(requestCode, responseCode, intent);
        if(requestCode == REQUEST_CODE_SIGN_IN || requestCode == REQUEST_CODE_GET_GOOGLE_PLAY_SERVICES)
        {
            // Reconnects only after a successful resolution and only when no connection is already
            // live or under way, so connect is not called twice.
            if ((responseCode == RESULT_OK) && !mPlusClient.isConnected() && !mPlusClient.isConnecting())
            {
                // This time, connect should succeed.
                mConnectionResult = null;
                mPlusClient.connect();
            }
        }
        else if(requestCode == TWITTER_LOGIN_REQUEST_CODE)
        {
        	// The Twitter login activity reports 1 for success and 2 for failure
        	if(responseCode == 1)
    		{
        		// Logging out right after reading the ids means handleTwitterLogin, which does
        		// nothing while a Twitter session exists, opens the login screen again on the next
        		// press.
        		T4JTwitterLoginActivity.logOutOfTwitter(getApplicationContext());
        		
        		if(intent != null)
        		{
	        		Bundle b = intent.getExtras();
	        		
	                // pull out the two relevant attributes of a Twitter user
	                twitterUserId = b.getString("com.studymode.memorizar.uri.twitter.userid");
	                twitterScreenName = b.getString("com.studymode.memorizar.uri.twitter.screenname");
	                // The first attempt sends an empty email; a status 3 reply then opens the
	                // email dialog, whose valid input resends with the email.
	                loginCramUsingTwitter("");
        		}
    		}
    		else if(responseCode == 2)
    		{
    			AppLog.d("TWITTER LOGIN FAIL");
    		}
        }
        else
        {
        	// Every other request code belongs to the Facebook session that openActiveSession made
        	// active.
        	Session.getActiveSession().onActivityResult(this, requestCode, responseCode, intent);
        }
    }

	@Override
	public void onClick(View view)
	{
		
		// Each social button first checks the network, which shows its own toast on failure, then
		// logs an analytics event and starts that provider's flow.
		switch(view.getId())
		{
			case R.id.join_facebook_btn:
			{
				if(!NetworkManager.isNetworkAvailableWithToast(this))
				{
					break;
				}
				
				GaTracker.sendEvent(R.string.cat_sign_up, R.string.action_facebook, 0);
				handleFacebookLogin();
				break;
			}
			
			case R.id.join_twitter_btn:
			{
				if(!NetworkManager.isNetworkAvailableWithToast(this))
				{
					break;
				}
				
				GaTracker.sendEvent(R.string.cat_sign_up, R.string.action_twitter, 0);
				handleTwitterLogin();
				break;
			}
			
			case R.id.join_google_plus_btn:
			{
				if(!NetworkManager.isNetworkAvailableWithToast(this))
				{
					break;
				}
				
				GaTracker.sendEvent(R.string.cat_sign_up, R.string.action_google_plus, 0);
				handleGoogleLogin();
				break;
			}
			
			default:
				break;
		}
	}
	
	private void handleTwitterLogin()
	{
		// The Twitter login screen receives the app's consumer credentials from resources and
		// reports back under TWITTER_LOGIN_REQUEST_CODE.
		if(!T4JTwitterLoginActivity.isConnected(this))
    	{
			Intent i = new Intent(this, T4JTwitterLoginActivity.class);
			i.putExtra("twitter_consumer_key", getString(R.string.twitter_consumer_key));
	        i.putExtra("twitter_consumer_secret", getString(R.string.twitter_consumer_secret));
	        startActivityForResult(i, TWITTER_LOGIN_REQUEST_CODE);
    	}
	}
	
	private void handleGoogleLogin()
	{
		// A user-recoverable Play Services problem shows the system dialog, whose result returns
		// under REQUEST_CODE_GET_GOOGLE_PLAY_SERVICES; other problems show a toast and stop.
		int available = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if(available != ConnectionResult.SUCCESS)
        {
            if(GooglePlayServicesUtil.isUserRecoverableError(available))
            {
            	GooglePlayServicesUtil.getErrorDialog(available, this, REQUEST_CODE_GET_GOOGLE_PLAY_SERVICES).show();
            } 
            else 
            {
            	ToastUtils.toastMsg(R.string.plus_generic_error);
            }
            return;
        }

        // With no stored failure, showing the dialog just waits: onConnected signs in, or
        // onConnectionFailed sees the dialog showing and starts resolution.
        if(mConnectionResult == null)
        {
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
	
	private void handleFacebookLogin()
	{
		List<String> permissions = new ArrayList<String>();
		// Email permission is requested because the server login needs an email and the flow stops
		// without one.
		permissions.add("email");
		
		openActiveSession(this, true, new Session.StatusCallback() 
		{
			@Override
			public void call(final Session session, SessionState state, Exception exception)
			{
				// The status callback can fire for several state changes; only an opened session
				// leads to the profile request.
				if(session.isOpened())
				{
					Request.executeMeRequestAsync(session, new Request.GraphUserCallback()
					{
						@Override
						public void onCompleted(GraphUser graphUser, Response response)
						{
							if(graphUser != null)
							{
								String userEmail = null;
								
								// The email is read as a property first and from the raw map
								// second, leaving null only when both lack it.
								if(graphUser.getProperty("email") != null)
								{
									userEmail = (graphUser.getProperty("email")).toString();
								}
								else
								{
									if(graphUser.asMap().get("email") != null)
									{
										userEmail = graphUser.asMap().get("email").toString();
									}
								}
								
								// Without an email the user gets a message and no login request is
								// sent.
								if(userEmail == null)
								{
									String strAppName = getString(R.string.app_name);
									String strEmailLoginFb = getString(R.string.facebook_email_login_error, strAppName);
			    		            
									Toast.makeText(JoinActivity.this, strEmailLoginFb, Toast.LENGTH_LONG).show();
								}
								else
								{
									/*
									 * Start social login using Facebook
									 */
								    String loginUrl = "https://api.flashcards.example/v2/user-social/";
								    String [] userInfo = {graphUser.getFirstName(), graphUser.getLastName(), graphUser.getId(), "facebook", userEmail};
								    HttpSocialLoginTask myTask = new HttpSocialLoginTask(JoinActivity.this, userInfo);
								    myTask.execute(loginUrl);
								}
							}
						}
					});
				}
			}
		}, permissions);
	}
	
	/**
	 * Builds a new Session on each call and opens it for reading when a cached token is loaded or
	 * login UI is allowed; the caller passes true, so it always opens here, and the returned
	 * session is not used.
	 */
	private static Session openActiveSession(Activity activity, boolean allowLoginUI, Session.StatusCallback callback, List<String> permissions)
	{
	    Session.OpenRequest openRequest = new Session.OpenRequest(activity).setPermissions(permissions).setCallback(callback);
	    Session session = new Session.Builder(activity).build();
	    if(SessionState.CREATED_TOKEN_LOADED.equals(session.getState()) || allowLoginUI)
	    {
	        Session.setActiveSession(session);
	        session.openForRead(openRequest);
	        return session;
	    }
	    
	    return null;
	}
	
	private void getTwitterEmail()
	{
		String strAppName = getString(R.string.app_name);
		String strGetEmail = getString(R.string.get_email_str, strAppName);
		// A non-empty email saved under this key switches the prompt to the message saying that
		// email already exists.
		String strPrevEmail = SharedPrefs.getInstance().getString("cram.social.login.email", "");
		
		if(!strPrevEmail.isEmpty())
		{
			strGetEmail = getResources().getString(R.string.prev_email_already_exist_str);
		}
		
		GetEmailDialogFragment.getInstance(strGetEmail)
	    .show(getSupportFragmentManager(), "GetEmailDialogFragment");
	}
	
	private void getUserName(String prevUserName)
	{
		String strGetUserName = getResources().getString(R.string.user_name_already_exists);
		
		// A known name is quoted in front of the message, for example "'sam' " followed by the
		// resource text; a null name shows the message alone.
		if(prevUserName != null)
		{
			strGetUserName = "'" + prevUserName + "' " + getResources().getString(R.string.user_name_already_exists);
		}
		
		GetUserNameDialogFragment.getInstance(strGetUserName)
	    .show(getSupportFragmentManager(), "GetUserNameDialogFragment");
	}
	
	/*
	 * Start social login using Twitter
	 */
	private void loginCramUsingTwitter(String email)
	{
		// Twitter gives no first and last name, so the screen name fills the first-name slot and
		// the last name is left empty.
		String [] userInfo = {twitterScreenName, "", twitterUserId, "twitter", email};
	    String loginUrl = "https://api.flashcards.example/v2/user-social/";
	    HttpSocialLoginTask myTask = new HttpSocialLoginTask(JoinActivity.this, userInfo);
		myTask.execute(loginUrl);
	}

	@Override
	public void onGetEmailDialogPositiveClick(String email)
	{
		// An invalid email reopens the dialog with an invalid-input message, repeating until a
		// valid email is entered or the dialog is dismissed.
		if(StrUtils.isValidEmail(email))
		{
			loginCramUsingTwitter(email);
		}
		else
		{
			GetEmailDialogFragment.getInstance(getResources().getString(R.string.previous_email_input_invalid_str))
		    .show(getSupportFragmentManager(), "GetEmailDialogFragment");
		}
	}

	@Override
	public void onGetUserNameDialogPositiveClick(String userName)
	{
		String url = "https://api.flashcards.example/v2/user-social/";
	    // The chosen username goes to the same endpoint through HttpExtraSocialLoginTask, which
	    // reports back through its own listener.
	    HttpExtraSocialLoginTask task = new HttpExtraSocialLoginTask(JoinActivity.this, userName);
		task.execute(url);	
	}

	public static void clickify(OpenSansTextView view, final String clickableText, final ClickSpan.OnClickListener listener)
	{
	    CharSequence text = view.getText();
	    String string = text.toString();
	    ClickSpan span = new ClickSpan(listener);

	    // Only the first occurrence is marked; in "Terms of Service and Privacy", "Privacy" gives
	    // start 21 and end 28, and a missing substring leaves the text unchanged.
	    int start = string.indexOf(clickableText);
	    int end = start + clickableText.length();
	    if (start == -1) return;

	    // Spannable text takes the span in place; other text is wrapped in a SpannableString and
	    // set back on the view.
	    if (text instanceof Spannable)
	    {
	        ((Spannable)text).setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    } 
	    else
	    {
	        SpannableString s = SpannableString.valueOf(text);
	        s.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	        view.setText(s);
	    }

	    MovementMethod m = view.getMovementMethod();
	    // ClickSpan gets taps only when the view uses LinkMovementMethod, so it is set unless
	    // already present.
	    if ((m == null) || !(m instanceof LinkMovementMethod))
	    {
	        view.setMovementMethod(LinkMovementMethod.getInstance());
	    }
	}

	@Override
	public void onStartMainActivity()
	{
		handleStartMainActivity();
	}
	
	private void handleStartMainActivity()
	{
		// RESULT_OK with an empty intent tells the screen that started this one that sign-in
		// succeeded before it closes.
		Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
	}
	
	private void handleSignUpRequest()
	{
		// All three fields are trimmed, so input made only of spaces counts as empty.
		String userName = userNameEt.getText().toString().trim();
		String password = passwordEt.getText().toString().trim();
		String email = emailAddressEt.getText().toString().trim();
		
		// Checks run in order (any empty field, then username length, then email format) and only
		// the first failure is shown; "abc" is too short while "abcd" passes.
		if(userName.isEmpty() || password.isEmpty() || email.isEmpty())
		{
			SimpleDialogFragment.getInstance(0, "", 
					getResources().getString(R.string.activity_join_field_cant_empty_str))
			.show(getSupportFragmentManager(), "SimpleDialogFragment");
		}
		else if(userName.length() < 4)
		{
			SimpleDialogFragment.getInstance(0, "", 
					getResources().getString(R.string.activity_join_username_cant_less_than_four_str))
			.show(getSupportFragmentManager(), "SimpleDialogFragment");
		}
		else if(!StrUtils.isValidEmail(email))
		{
			SimpleDialogFragment.getInstance(0, "", 
					getResources().getString(R.string.activity_join_email_not_form_str))
			.show(getSupportFragmentManager(), "SimpleDialogFragment");
		}
		else
		{
			/*
			 * Start sign up process
			 */
			GaTracker.sendEvent(R.string.cat_sign_up, R.string.action_classic, 0);
			
			if(NetworkManager.isNetworkAvailableWithToast(this))
			{
				String url = "https://api.flashcards.example/v2/user";
			    HttpSignUpTask task = new HttpSignUpTask(JoinActivity.this, userName, password, email);
				task.execute(url);
			}
		}
	}

	@Override
	public void onFinishHttpSignUpTask(String result)
	{
		if(result == null)
		{
			ToastUtils.toastDefaultErrorMsg();
		}
		else
		{
			// Parser may return null, which is treated like a reply without a token.
			AuthLoginResponse authResponse = Parser.getInstance().getAuthLoginResponse(result);
		
			if(authResponse != null && authResponse.access_token != null)
			{
				// The database and preferences are wiped before the new token is saved, so no
				// earlier user's data remains; storing the token first would let clear() erase it.
				DbHelper.clearAllDbData();
	        	
	    		SharedPrefs.getInstance().clear();

	    		SharedPrefs.getInstance().setAuthLoginResponse(authResponse);

	    		String retrieveUserProfileUrl = UrlBuilder.getRetrieveUserProfileUrl(authResponse.user_id);
				HttpRetrieveUserProfileAllDataTask retrieveUserProfileTask = new HttpRetrieveUserProfileAllDataTask(this);
				retrieveUserProfileTask.execute(retrieveUserProfileUrl);
			}
			else
			{
				// Show Error Message
				String strError = Parser.getInstance().getErrorJoinResponseInStr(result);
				ToastUtils.toastMsg(strError);
			}
		}
	}
	
}
