/*
 * Shows the signed-out user screen, with buttons that open the email login, account creation and
 * password recovery screens, plus Facebook and Google sign-in. Each social sign-in ends in an
 * AsyncTask that sends the provider's token to MovingRest and reads an email and auth token from
 * the JSON reply. It stores them as a device account with syncing turned on, then asks
 * UserViewActivity to swap in its signed-in content. The Google path runs through GoogleApiClient
 * callbacks: a click connects, a failed connection starts a resolution whose result returns
 * through onActivityResult, and a successful connection starts GoogleAuthTask. The fields
 * googleAuthTask and faceAuthTask hold the running task so that its progress dialog can cancel it.
 */
package br.com.cynorel.app.user;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.JsonReader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import br.com.cynorel.content.model.MovingRest;
import br.com.cynorel.lib.R;
import br.com.cynorel.utils.ToastHelper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.Plus;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Arrays;

public class UserDisconnectedFragment extends Fragment implements 
	GoogleApiClient.ConnectionCallbacks,
	GoogleApiClient.OnConnectionFailedListener {
	
	/**
	 * Request code for the Google Play services sign-in resolution; UserViewActivity also checks
	 * it so it can pass a successful result on to this fragment.
	 */
	public static final int REQUEST_CODE_SIGN_IN = 31;
	/**
	 * Request code the Facebook login button is registered with; onActivityResult routes results
	 * carrying it to callbackManager.
	 */
	public static final int REQUEST_CODE_FACEBOOK = 32;
	
	/**
	 * Login result parsed from the back end's "data" object; either field stays null if the reply
	 * omits it.
	 */
	private class LoginData
	{
		public String email;
		
		public String authtoken;
		
	}//LoginData
	
	/**
	 * Facebook login step: takes the Facebook access token as its only parameter and returns a
	 * LoginData, an Exception, or null when the reply has no "data" member.
	 */
	private class FacebookAuthTask extends AsyncTask<String, Void, Object> {
		private static final String KEY_DATA = "data";
		private static final String KEY_EMAIL = "email";
		private static final String KEY_AUTH_TOKEN = "authToken";
		
		ProgressDialog dialog;

		/**
		 * Before starting background thread Show Progress Dialog
		 */
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage(getString(R.string.Wait_Authenticating_Account));
			dialog.setCanceledOnTouchOutside(false);
			dialog.setIndeterminate(true);
			// Backing out of the dialog cancels the task, so onPostExecute is not run and no
			// account is added.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override public void onCancel(DialogInterface dialog) {
					if (faceAuthTask != null) {
						faceAuthTask.cancel(true);
						faceAuthTask = null;
					}//if
				}//onCancel
			});
			dialog.show();
		}//onPreExecute

		/**
		 * Sends the Facebook token to the back end and reads the login data
		 * */
		@Override
		protected Object doInBackground(String... params) {
			Object content = null;
			try {
				String accessToken = params[0];

				// Runs off the UI thread; the reply stream is then read as one JSON object in
				// UTF-8.
				InputStream response = MovingRest.getInstance(getActivity()).userFacebookLogin(accessToken);

				JsonReader reader = new JsonReader(new InputStreamReader(response, Charset.forName("UTF-8")));

				reader.beginObject();
				while (reader.hasNext()) {
					String name = reader.nextName();
					// Only the "data" member is read; its email and authToken strings fill the
					// LoginData, and every other member at either level is skipped so the reader
					// stays in step with the JSON structure.
					if (name.equals(KEY_DATA)) {
						LoginData loginData = new LoginData();
						content = loginData;

						reader.beginObject();
						while (reader.hasNext()) {
							name = reader.nextName();
							if (name.equals(KEY_EMAIL)) {
								loginData.email = reader.nextString();
							}//if
							else if (name.equals(KEY_AUTH_TOKEN)) {
								loginData.authtoken = reader.nextString();
							}//else if
							else {
								reader.skipValue();
							}//else
						}//while
						reader.endObject();
					}//if
					else {
						reader.skipValue();
					}//else
				}//while
				reader.endObject();
				reader.close();
			}//try
			catch (Exception ex) {
				// Any failure, network or parsing, is returned as the result instead of being
				// thrown, and onPostExecute shows its message in an alert.
				content = ex;
			}//catch

			return content;
		}//doInBackground

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		@Override
		protected void onPostExecute(Object content) {

			// dismiss the dialog once got all details
			dialog.dismiss();
			faceAuthTask = null;
			// A null result, meaning the reply had no "data" member, ends here with neither an
			// alert nor an account.
			if (!isCancelled() && content != null) {
				if (content instanceof Exception) {
					Exception ex = (Exception) content;
					String msg = ex.getMessage();
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder
						.setTitle(android.R.string.dialog_alert_title)
						.setMessage(msg)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dlg, int whichButton) {
								dlg.dismiss();
							}//onClick
						});//setNeutralButton

					AlertDialog ad = builder.create();
					ad.show();
				}//if
				else {
					String authority = getString(R.string.authority);
					// The cast expects this fragment to be hosted by UserViewActivity.
					UserViewActivity activity = (UserViewActivity)getActivity();

					LoginData data = (LoginData)content;
					// The account is named after the returned email and typed with
					// account_user_type, the type UserViewActivity.setFragmentContent looks up to
					// decide the user is signed in.
					Account account = new Account(data.email, getString(R.string.account_user_type));
					AccountManager am = AccountManager.get(activity);
					// The account is added with no password and no extra data; only the auth token
					// set on the next line is stored against it.
					am.addAccountExplicitly(account, null, null);
					am.setAuthToken(account, getString(R.string.authtoken_user_type), data.authtoken);

					ContentResolver.setIsSyncable(account, authority, 1);
					ContentResolver.setSyncAutomatically(account, authority, true);
					// 24*60*60 = 86400 seconds, so a periodic sync runs once a day, in addition to
					// the immediate manual sync requested below.
					ContentResolver.addPeriodicSync(account, authority, new Bundle(), 24*60*60);

					// Pass the settings flags by inserting them in a bundle
					Bundle settingsBundle = new Bundle();
					settingsBundle.putBoolean( ContentResolver.SYNC_EXTRAS_MANUAL, true );
					// Request the sync for the account
					ContentResolver.requestSync(account, authority, settingsBundle);

					ToastHelper.show(activity, R.string.User_authenticated, Toast.LENGTH_LONG);

					// With an account now present, setFragmentContent replaces this fragment with
					// UserConnectedFragment.
					activity.setFragmentContent();
				}//else
			}//if
		}//onPostExecute

	}//FacebookAuthTask

	/**
	 * Google login step: parses the reply and sets up the account the same way FacebookAuthTask
	 * does, but takes no parameters and gets its token from the connected googleClient.
	 */
	private class GoogleAuthTask extends AsyncTask<String, Void, Object> {
		private static final String KEY_DATA = "data";
		private static final String KEY_EMAIL = "email";
		private static final String KEY_AUTH_TOKEN = "authToken";
		
		ProgressDialog dialog;

		/**
		 * Before starting background thread Show Progress Dialog
		 */
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage(getString(R.string.Wait_Authenticating_Account));
			dialog.setCanceledOnTouchOutside(false);
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override public void onCancel(DialogInterface dialog) {
					if (googleAuthTask != null) {
						googleAuthTask.cancel(true);
						googleAuthTask = null;
					}//if
				}//onCancel
			});
			dialog.show();
		}//onPreExecute

		/**
		 * Gets a Google token, sends it to the back end and reads the login data
		 * */
		@Override
		protected Object doInBackground(String... params) {
			Object content = null;
			try {
				Activity activity = getActivity();
				// Needs googleClient to be connected, which holds because this task is started
				// only from onConnected.
				String email = Plus.AccountApi.getAccountName(googleClient);
				// GoogleAuthUtil.getToken blocks on the network, so it must run here rather than
				// on the UI thread; the scope string asks for Google+ login, profile and email
				// access.
				String token = GoogleAuthUtil.getToken(activity, email,
						"oauth2:https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/plus.me https://www.googleapis.com/auth/plus.profile.emails.read");
				InputStream response = MovingRest.getInstance(activity).userGooglePlusLogin(token);

				JsonReader reader = new JsonReader(new InputStreamReader(response, Charset.forName("UTF-8")));

				reader.beginObject();
				while (reader.hasNext()) {
					String name = reader.nextName();
					if (name.equals(KEY_DATA)) {
						LoginData loginData = new LoginData();
						content = loginData;

						reader.beginObject();
						while (reader.hasNext()) {
							name = reader.nextName();
							if (name.equals(KEY_EMAIL)) {
								loginData.email = reader.nextString();
							}//if
							else if (name.equals(KEY_AUTH_TOKEN)) {
								loginData.authtoken = reader.nextString();
							}//else if
							else {
								reader.skipValue();
							}//else
						}//while
						reader.endObject();
					}//if
					else {
						reader.skipValue();
					}//else
				}//while
				reader.endObject();
				reader.close();
			}//try
			catch (Exception ex) {
				// This also catches auth errors from getToken, whose message then appears in the
				// alert.
				content = ex;
			}//catch

			return content;
		}//doInBackground

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		@Override
		protected void onPostExecute(Object content) {

			// dismiss the dialog once got all details
			dialog.dismiss();
			googleAuthTask = null;
			if (!isCancelled() && content != null) {
				if (content instanceof Exception) {
					Exception ex = (Exception) content;
					String msg = ex.getMessage();
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder
						.setTitle(android.R.string.dialog_alert_title)
						.setMessage(msg)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dlg, int whichButton) {
								dlg.dismiss();
							}//onClick
						});//setNeutralButton

					AlertDialog ad = builder.create();
					ad.show();
				}//if
				else {
					String authority = getString(R.string.authority);
					UserViewActivity activity = (UserViewActivity)getActivity();

					LoginData data = (LoginData)content;
					Account account = new Account(data.email, getString(R.string.account_user_type));
					AccountManager am = AccountManager.get(activity);
					am.addAccountExplicitly(account, null, null);
					am.setAuthToken(account, getString(R.string.authtoken_user_type), data.authtoken);

					ContentResolver.setIsSyncable(account, authority, 1);
					ContentResolver.setSyncAutomatically(account, authority, true);
					ContentResolver.addPeriodicSync(account, authority, new Bundle(), 24*60*60);

					// Pass the settings flags by inserting them in a bundle
					Bundle settingsBundle = new Bundle();
					settingsBundle.putBoolean( ContentResolver.SYNC_EXTRAS_MANUAL, true );
					// Request the sync for the account
					ContentResolver.requestSync(account, authority, settingsBundle);

					ToastHelper.show(activity, R.string.User_authenticated, Toast.LENGTH_LONG);

					activity.setFragmentContent();
				}//else
			}//if
		}//onPostExecute

	}//GoogleAuthTask

	/**
	 * Last failed Google connection; while it is non-null, a button click restarts its resolution
	 * instead of connecting again.
	 */
	private ConnectionResult connectionResult;
	/**
	 * Receives Facebook login results fed to it from onActivityResult.
	 */
	private CallbackManager callbackManager;
	private GoogleApiClient googleClient;
	private GoogleAuthTask googleAuthTask;
	private FacebookAuthTask faceAuthTask;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Activity activity = getActivity();
		
		// The Facebook SDK is initialised here, before onCreateView inflates the LoginButton that
		// uses it.
		FacebookSdk.sdkInitialize(activity);
		callbackManager = CallbackManager.Factory.create();

		// This fragment is both the connection and the failure listener, so each connect() call
		// ends in onConnected or onConnectionFailed.
		googleClient = new GoogleApiClient.Builder(activity)
			.addApi(Plus.API)
			.addScope(Plus.SCOPE_PLUS_LOGIN)
			.addScope(Plus.SCOPE_PLUS_PROFILE)
			.addScope(new Scope("https://www.googleapis.com/auth/plus.profile.emails.read"))
			.addConnectionCallbacks(this)
			.addOnConnectionFailedListener(this)
			.build();		
	}//onCreate
	
	@Override 
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		// Google resolution results reach here only when UserViewActivity forwards them, which it
		// does only for RESULT_OK; a cancelled resolution leaves connectionResult set.
		if (requestCode == REQUEST_CODE_SIGN_IN) {
			if (resultCode == Activity.RESULT_OK) {
				// If the error resolution was successful we should continue
				// processing errors.
				connectionResult = null;
				googleClient.connect();
			}//if
		}//if
		else if (requestCode == REQUEST_CODE_FACEBOOK) {
			// Facebook results go to callbackManager, which calls the FacebookCallback registered
			// in onCreateView.
			callbackManager.onActivityResult(requestCode, resultCode, intent);
		}//else if
	}//onActivityResult
	
	//GoogleApiClient.ConnectionCallbacks
	public void onConnected(Bundle connectionHint) {
		//At this point you should be able to retrieve the
		//signed-in account with
		//Plus.AccountApi.getAccountName(mGoogleApiClient);
		googleAuthTask = new GoogleAuthTask();
		// Starts the token exchange in the background; the task reads the account name from
		// googleClient itself.
		googleAuthTask.execute();
	}//onConnected
	
	/**
	 * A suspended connection is ignored.
	 */
	public void onConnectionSuspended(int cause) {
	}//onConnectionSuspended
	
	//GoogleApiClient.OnConnectionFailedListener
	public void onConnectionFailed(ConnectionResult result) {
		// Could not connect to Google Play Services.  The user needs to select an account,
		// grant permissions or resolve an error in order to sign in.
		// Refer to the javadoc for ConnectionResult to see what error codes might be returned in
		// onConnectionFailed.
		connectionResult = result;
		try {
			// The activity is passed here, so the result is delivered to
			// UserViewActivity.onActivityResult, which forwards it to this fragment.
			connectionResult.startResolutionForResult(getActivity(), REQUEST_CODE_SIGN_IN);
		} catch (IntentSender.SendIntentException e) {
			// The resolution could not be started, so try connecting again.
			googleClient.connect();
		}//catch
	}//onConnectionFailed
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.user_disconnected, container, false);
		
		// Email login, account creation and password recovery each open their own activity, with
		// the intent limited to this app's package.
		view.findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity activity = getActivity();
				Intent intent = new Intent(activity, UserAuthActivity.class);
				intent.setPackage(activity.getPackageName());
				startActivity(intent);
			}//onClick
		});//setOnClickListener

		view.findViewById(R.id.createButton).setOnClickListener(new View.OnClickListener() {
			@Override 
			public void onClick(View v) {
				Activity activity = getActivity();
				Intent intent = new Intent(activity, UserCreateActivity.class);
				intent.setPackage(activity.getPackageName());
				startActivity(intent);
			}//onClick
		});//setOnClickListener
		
		View forgotPassword = view.findViewById(R.id.forgotText);
		forgotPassword.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				Activity activity = getActivity();
				Intent intent = new Intent(activity, UserRecoverPasswordActivity.class);
				intent.setPackage(activity.getPackageName());
				startActivity(intent);
			}//onClick
		});//setOnClickListener
		
		LoginButton faceButton = (LoginButton)view.findViewById(R.id.facebookButton);
		//If using in a fragment
		faceButton.setReadPermissions(Arrays.asList("email", "user_likes"));
		// Setting the fragment makes the login flow start from this fragment, so its result comes
		// back to this fragment's onActivityResult.
		faceButton.setFragment(this);
		
		faceButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				AccessToken accessToken = loginResult.getAccessToken();
				String token = accessToken.getToken();
				// An empty token starts nothing; the cancel and error callbacks below also do
				// nothing.
				if (!TextUtils.isEmpty(token)) {
					//sends the token to back end
					faceAuthTask = new FacebookAuthTask();
					faceAuthTask.execute(token);
				}//if
			}//onSuccess
			
			@Override
			public void onCancel() {
			}//onCancel
			
			@Override
			public void onError(FacebookException exception) {
			}//onError
		}, REQUEST_CODE_FACEBOOK);
		
		String appId     = getString(R.string.facebook_app_id);
		String appSecret = getString(R.string.facebook_app_secret);
		
		// The Facebook button is hidden when either the app id or the app secret string resource
		// is empty.
		boolean hideFace = TextUtils.isEmpty(appId) || TextUtils.isEmpty(appSecret);
		if (hideFace) {
			faceButton.setVisibility(View.GONE);
		}//if
					
		SignInButton googleButton = (SignInButton)view.findViewById(R.id.googlePlusButton);
		
		// The Google button is shown only when the login_google_plus boolean resource is true;
		// when hidden it gets no click listener.
		boolean hideGoogle = !getResources().getBoolean(R.bool.login_google_plus);
		if (hideGoogle) {
			googleButton.setVisibility(View.GONE);
		}//if
		else {
			googleButton.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A first click, or a click after a successful resolution, connects; if an
						// earlier connection failed and was not resolved, its resolution is
						// started again instead.
						if (connectionResult == null) {
							googleClient.connect();
						}//if
						else {
							try {
								connectionResult.startResolutionForResult(getActivity(), REQUEST_CODE_SIGN_IN);
							} catch (IntentSender.SendIntentException e) {
								// The resolution could not be started, so try connecting again.
								googleClient.connect();
							}//catch
						}//else
					}//onClick
				}//OnClickListener
			);//setOnClickListener
		}//else
		
		return view;
	}//onCreateView

}//UserDisconnectedFragment
