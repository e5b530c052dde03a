/*
 * Runs the phone login screen. It first restores the saved server, credentials, device name and an
 * optional operator logo from preferences into the form, and clicks the login button by itself
 * when a previous login was saved or an NFC URI extra arrived. Each login button parses the server
 * field with fillGoneFields and then starts a LoginTask. That task copies the form on the UI
 * thread, logs in and stores the settings in the background, and then picks a ViewFlipper page or
 * starts MainActivity. RSLoginTask handles the second step, which is the remote scheduler
 * password. Both tasks read and write this activity's fields and its private preference keys such
 * as LOGGED_IN, SAVE_PASSWORD and DEVICE_ID.
 */
package com.vallenex.android.itvfusion.devices.phones;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ParallelTask;
import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.UsersDataManager;
import com.vallenex.android.backoffice.session.DeviceFollowData;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.remotescheduler.RecordingsDataManager;
import com.vallenex.android.remotescheduler.RemoteSchedulerManager;
import com.vallenex.android.throwables.CalledFromWrongThreadException;
import com.vallenex.android.throwables.EdgeCommError;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LayoutUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ViewFlipper pages are 0 for the main form, 1 for the remote scheduler login, 2 for the
 * no-features notice and 3 for the username chooser.
 */
public class Login extends Activity implements View.OnClickListener {
	private static final String TAG = Login.class.getSimpleName();
	
	String loginUsername;
	String loginPassword;
	/**
	 * Starts as the stored address, and fillGoneFields overwrites it with the host parsed from the
	 * server field just before each login; LoginTask reads this field, not the EditText.
	 */
	String serverAddress;
	String serverPort;
	boolean serverHttps;
	boolean passwordSave;
	String deviceName;
	/**
	 * Filled from a string resource; when it is not empty, the server field is fixed to it and
	 * hidden.
	 */
	private String predefinedServer = "";
	String loginLogoFile;
	/**
	 * Stays null when no logo file is recorded or when the file cannot be read, and then the
	 * layout's default image is kept.
	 */
	Bitmap loginLogo;

	
	
	EditText usernameEdit;
	EditText passwordEdit;
	EditText serverIpEdit;
	EditText serverPortEdit;
	EditText deviceNameEdit;
	CheckBox serverHttpsCheck;
	CheckBox passwordCheck;
	TextView loginResult;
	ProgressDialog pd;
	View leftArr;
	View rightArr;
	/**
	 * Null until setSubaccountsLayout finds stored sub-accounts; the lookup helpers return their
	 * fallback while it is null.
	 */
	private List<UserAccountObject> accounts;
	private UsersDataManager usersManager;
	/**
	 * Index into accounts that the arrow buttons move through with wrap-around.
	 */
	private int currAccountPos = 0;
	/**
	 * Null when no remote scheduler password has been stored; when it is set, LoginTask uses it to
	 * fill the scheduler login automatically.
	 */
	private String mRemoteSchedulerPassword;


	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LayoutUtils.initialize(this, getResources().getDisplayMetrics(), getResources().getBoolean(R.bool.tablet));
		
		// Drops any remote scheduler session before a new login, because LoginTask.onPostExecute
		// branches on RemoteSchedulerManager.isInstantiated.
		RemoteSchedulerManager.release();
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// The extra defaults to true, so only an explicit LOGGED_IN=false clears the stored flag
		// that would otherwise trigger the automatic click at the end of onCreate.
		if (getIntent() != null && !getIntent().getBooleanExtra("LOGGED_IN", true)){
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("LOGGED_IN", "NO");
			editor.commit();
		}

		// hide the action bar
        getActionBar().hide();
		
		setContentView(R.layout.login);
		
		// If this fails, usersManager stays null and setSubaccountsLayout simply hides the arrows.
		try {
			if (!ItvFusionApp.isInstantiated(UsersDataManager.class)) {
				UsersDataManager.instantiate(getApplicationContext());
			}
			usersManager = ItvFusionApp.getInstance(UsersDataManager.class);
		} catch (JSONException e1) {
			ItvLog.e(TAG, "Problem retrieving accounts from local storage");
		} catch (InstantiationException e1) {
			ItvLog.e(TAG, "InstantiationException!");
		}
		leftArr = findViewById(R.id.user_arrow_left);

		rightArr = findViewById(R.id.user_arrow_right);
		
		// Must run before restorePreferences so that accounts is filled and the stored USERNAME,
		// which may be an account id, can be mapped back to a name.
		setSubaccountsLayout();
		
		restorePreferences();
		
		if (getIntent() != null) {
		    if (getIntent().getStringExtra("LOGIN_MESSAGE") != null) {
	            ((TextView)findViewById(R.id.login_result)).setText(getIntent().getStringExtra("LOGIN_MESSAGE"));
		    }
		}
		
		if (loginLogo != null) {
			((ImageView)findViewById(R.id.login_itv_logo)).setImageBitmap(loginLogo);
		}
		
		usernameEdit = (EditText)findViewById(R.id.login_user);
		passwordEdit = (EditText)findViewById(R.id.login_pass);
		passwordEdit.setText(loginPassword);
		passwordCheck = (CheckBox)findViewById(R.id.login_save);
		passwordCheck.setChecked(passwordSave);
		serverHttpsCheck = (CheckBox)findViewById(R.id.https);
		serverHttpsCheck.setChecked(serverHttps);
		serverIpEdit = (EditText)findViewById(R.id.login_server);
		if("".equals(predefinedServer)) {
		    serverIpEdit.setText(getAddressString(serverHttps, serverAddress, serverPort));
		} else {
		    serverIpEdit.setText(predefinedServer);
		    serverIpEdit.setVisibility(View.GONE);
		}
		
		// The server used at the last successful login, which saveLogin stores; it is captured for
		// the watcher below.
		String server = getPreferences(MODE_PRIVATE).getString(UsersDataManager.SERVER_FOR_SUB_ACCOUNTS, "");
		
		serverIpEdit.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                String enteredServer = s.toString();
                
                // The stored sub-accounts are offered only while the typed server contains the
                // remembered one, and any other server hides the arrows.
                if (enteredServer.contains(server)) {
                    setSubaccountsLayout();
                } else {
                    leftArr.setVisibility(View.GONE);
                    rightArr.setVisibility(View.GONE);
                }
                
            }
        });
		
		serverPortEdit = (EditText)findViewById(R.id.login_port);
		serverPortEdit.setText(serverPort);
		deviceNameEdit = (EditText)findViewById(R.id.login_device_name);
		deviceNameEdit.setText(deviceName);
		loginResult = (TextView)findViewById(R.id.login_result);
		
		// Written by LoginTask once a session is initialized; when it is null, the label is left
		// unchanged.
		String deviceId = getPreferences(MODE_PRIVATE).getString("DEVICE_ID", null);
		setDeviceId(deviceId);
		
		loginUsername = getUserForAccountId(loginUsername);
		
		usernameEdit.setText(loginUsername);
		
		findViewById(R.id.login_button).setOnClickListener(this);
		findViewById(R.id.login_by_account).setOnClickListener(this);
		findViewById(R.id.login_by_customer).setOnClickListener(this);
		findViewById(R.id.login_by_rs).setOnClickListener(this);
		
		// Simulates a tap so that the normal onClick login path runs; LOGGED_IN is "YES" only
		// after a login that saved the password.
		if (getPreferences(MODE_PRIVATE).getString("LOGGED_IN", "NO").equals("YES") || getIntent().getStringExtra("NFC_URI") != null){
			findViewById(R.id.login_button).performClick();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		((ItvFusionApp)getApplication()).releaseWakeLock();
	}

    /**
     * Touches views, so the background task calls it through runOnUiThread.
     */
    private void setDeviceId(String deviceId) {
        if (deviceId != null) {
            ((TextView)findViewById(R.id.login_device_id)).setText(getString(R.string.login_device_id) + " " + deviceId);
        }
    }
    
	
	
	/**
	 * checking if this server
	 * has configured sub accounts
	 */
	private void setSubaccountsLayout() {
		// The arrows appear only with two or more accounts, since one account leaves nothing to
		// cycle through. The listeners are set again on every call, and that is harmless.
		if (usersManager != null && usersManager.areAccountsAvailable()) {
			
			accounts = usersManager.getAccounts();
			leftArr.setOnClickListener(this);

			rightArr.setOnClickListener(this);
			
			if (accounts.size() > 1) {
				leftArr.setVisibility(View.VISIBLE);
				rightArr.setVisibility(View.VISIBLE);
				
			} else {
				leftArr.setVisibility(View.GONE);
				rightArr.setVisibility(View.GONE);
			}
		} else {
			leftArr.setVisibility(View.GONE);
			rightArr.setVisibility(View.GONE);
		}
	}

	private void fillGoneFields() {
		String address = serverIpEdit.getText().toString();
		boolean http = false;
		if (address.startsWith("http")) {
			if (!address.startsWith("https")) {
				http = true;
			}
		}
		// HTTPS is chosen for everything except an explicit "http" scheme, including text with no
		// scheme at all. For example, "host:8080" has slash -1 and colon 4, giving HTTPS, port
		// "8080" and host "host".
		serverHttpsCheck.setChecked(!http);
		int slash = address.lastIndexOf("/");
		int colon;
		colon = address.lastIndexOf(":");
		// A colon before the last slash belongs to the scheme, not to a port.
		if (colon < slash) {
			colon = -1;
		}
		String port;
		if (colon != -1) {
			port = address.substring(colon + 1);
			serverAddress = address.substring(slash + 1, colon);
		} else {
			if (http) {
				port = String.valueOf(SessionDataManager.DEFAULT_HTTP_PORT);
				serverAddress = address.substring(slash + 1);
			} else {
				port = String.valueOf(SessionDataManager.DEFAULT_HTTPS_PORT);
				serverAddress = address.substring(slash + 1);
			}
		}
		serverPortEdit.setText(port);
	}
	
	private String getAddressString (boolean https, String address, String port) {
		String ret = "";
		if (!address.equals("") && !port.equals("")) {
			if (https) {
				ret += "https://";
			} else {
				ret += "http://";
			}
			ret = ret + address + ":" + port;
		}
		return ret;
	}

	
	/**
	 * Gives the static nested tasks a reference to this activity.
	 */
	private Login getContext(){
		return this;
	}

	private void showNoFeaturesEnabled(){
		((ViewFlipper)findViewById(R.id.login_flipper)).setDisplayedChild(2);
	}

	/**
	 * Shows page 1 with the scheduler user name taken from the session data and locked. A non-null
	 * autoLoginPassword starts the login right away. After a failure RSLoginTask calls this again
	 * with null, so the automatic attempt does not repeat.
	 */
	private void showRSLoginDialog(String autoLoginPassword) {
		((ViewFlipper)findViewById(R.id.login_flipper)).setDisplayedChild(1);
		((EditText)findViewById(R.id.login_rs_user)).setText(
				SessionDataManager.getInstance().getRemoteSchedulerData().optString("userName"));
		((EditText)findViewById(R.id.login_rs_user)).setEnabled(false);
		findViewById(R.id.login_rs_skipbutton).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				startMainActivity();
			}
		});

		findViewById(R.id.login_rs_okbutton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String rsPass = ((EditText) findViewById(R.id.login_rs_pass)).getText().toString(); 

				// Each OK press starts a new task with the password as typed, which may be empty.
				RSLoginTask loginTask = new RSLoginTask(getContext());
				loginTask.exec(new String[] {rsPass});
			}
		});
		
		if (autoLoginPassword != null) {
			RSLoginTask loginTask = new RSLoginTask(getContext());
			loginTask.exec(new String[] {autoLoginPassword});
		}
	}

	private void showUsernameIdChooser(String realUserName) {
		((ViewFlipper)findViewById(R.id.login_flipper)).setDisplayedChild(3);
	}

	private void showMainLoginDialog() {
		((ViewFlipper)findViewById(R.id.login_flipper)).setDisplayedChild(0);
	}
	
	/**saves password in shared preferences**/
	private void saveRSPassword(String rsPass) {
		// A null value is written even when the box is unchecked, so a stored password can always
		// be cleared; a real password is stored only while "save" is checked.
		if (rsPass == null || ((CheckBox)findViewById(R.id.login_save)).isChecked()) {
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("REMOTE_SCHEDULER_PASSWORD", rsPass);
			editor.commit();
		}
	}

	/**
	 * Its result is 0 on success, the server's HTTP code from a communication exception, or -1 for
	 * any other failure.
	 */
	private static final class RSLoginTask extends ParallelTask<String, Void, Integer> {

		private Login mContext;
		private ProgressDialog pd;
		private String password;

		public RSLoginTask(Login caller) {
			mContext = caller;
		}

		@Override
		protected void onPreExecute() {
			pd = ProgressDialog.show(mContext, null, mContext.getString(R.string.rs_login), true);
		}

		@Override
		protected Integer doInBackground(String... params) {
			password = params[0];
			boolean result = false;
			try {
				// Puts the password into the session's shared scheduler data, which is then passed
				// to RemoteSchedulerManager.
				SessionDataManager.getInstance().getRemoteSchedulerData().putOpt("password", password);
				result = RemoteSchedulerManager.intantiate(
						mContext, R.raw.edgekeystore, SessionDataManager.getInstance().getRemoteSchedulerData(),
						SessionDataManager.getInstance().getAccountId());
				ItvLog.d(TAG, "RS login " + result);
				if (result) {
					// Follows the SAVE_PASSWORD choice that LoginTask wrote: it either stores the
					// scheduler password or clears an older one.
					if (mContext.getPreferences(MODE_PRIVATE).getBoolean("SAVE_PASSWORD", false)) {
						mContext.saveRSPassword(password);
					} else {
						mContext.saveRSPassword(null);
					}
					return 0;
				}
			} catch (JSONException e) {
				ItvLog.w(TAG, e.toString());
			} catch (RemoteSchedulerManager.RemoteSchedulerCommException e) {
				ItvLog.d(TAG, "RS Comm exception " + e.getCode());
				return e.getCode();
			}
			return -1;
		}

		@Override
		protected void onPostExecute(Integer rsLoginResult) {
			pd.dismiss();
			TextView status = (TextView)mContext.findViewById(R.id.login_rs_result);
			// Success prepares recordings and moves on, and a 401 reports bad credentials. Any
			// other code stays on page 1 with the field ready for another try.
			if (rsLoginResult == 0) {
				try {
					RecordingsDataManager.prepare();
				} catch (CalledFromWrongThreadException e) {
					//no DVR and supposed to be
				}
				mContext.startMainActivity();
			} else if (rsLoginResult == HttpStatus.SC_UNAUTHORIZED) {
				status.setText(R.string.login_failed);
				mContext.showRSLoginDialog(null);
			} else {
				// With an empty password the failure is reported as a bad login rather than as an
				// unreachable server.
				if (password == null || "".equalsIgnoreCase(password)) {
					status.setText(R.string.login_failed);
				} else {
					status.setText(R.string.server_unrachable);
				}
				mContext.showRSLoginDialog(null);
			}
		}
	}
	
	/**
	 * Forwards the NFC extras only when the NFC customer matches the customer who has just logged
	 * in. finish() removes this screen from the back stack.
	 */
	private void startMainActivity() {

		ItvLog.i(TAG, "Login successful");
		Intent intent = new Intent(this, MainActivity.class);
		
		if (getIntent().getStringExtra("NFC_CUSTOMER") != null) {
			if (getIntent().getStringExtra("NFC_CUSTOMER").equals(SessionDataManager.getInstance().getCustomerId())) {
				intent.putExtra("NFC_CUSTOMER", getIntent().getStringExtra("NFC_CUSTOMER"));
				intent.putExtra("NFC_URI", getIntent().getStringExtra("NFC_URI"));
				intent.putExtra("NFC_POSITION", getIntent().getStringExtra("NFC_POSITION"));
			}
		}
		startActivity(intent);
		finish();
	}
	
	private void restorePreferences() {
		// The defaults apply on first use: empty server fields, HTTPS on, and the device model as
		// the device name.
		serverAddress = getPreferences(MODE_PRIVATE).getString("SERVER_ADDRESS", "");
		serverPort = getPreferences(MODE_PRIVATE).getString("SERVER_PORT", "");
		// A stored account id is shown as its sub-account name when one matches.
		loginUsername = getUserForAccountId(getPreferences(MODE_PRIVATE).getString("USERNAME", ""));
		loginPassword = getPreferences(MODE_PRIVATE).getString("PASSWORD", "");
        mRemoteSchedulerPassword = getPreferences(MODE_PRIVATE).getString("REMOTE_SCHEDULER_PASSWORD", null);
		passwordSave = getPreferences(MODE_PRIVATE).getBoolean("SAVE_PASSWORD", false);
		serverHttps = getPreferences(MODE_PRIVATE).getBoolean("SERVER_HTTPS", true);
		deviceName = getPreferences(MODE_PRIVATE).getString("DEVICE_NAME", Build.MODEL);

		predefinedServer = getString(R.string.predefined_server);
		
		// The logo name comes from the default shared preferences, unlike the activity-private
		// ones above, and the file is read from the external cache directory.
		loginLogoFile = PreferenceManager.getDefaultSharedPreferences(this).getString("LOGIN_LOGO_FILE", null);
		if (loginLogoFile != null) {
			ItvLog.i(TAG, "operator logo found in files: " + loginLogoFile);
			InputStream logoStream = null;
			try {
				logoStream = new FileInputStream(new File(getExternalCacheDir(), loginLogoFile));
				loginLogo = BitmapFactory.decodeStream(logoStream);
			} catch (IOException e) {
				ItvLog.w(TAG, e.toString());
			} finally {
				if (logoStream != null) {
					try {
						logoStream.close();
					} catch (Exception e) {
						
					}
				}
			}
		} else {
			ItvLog.i(TAG, "operator logo not found in files");
		}
	}
	
	/**
	 * LOGGED_IN becomes "YES" only when the password is saved, and that flag is what triggers the
	 * automatic login in onCreate. Otherwise the stored password is blanked.
	 */
	private void saveLogin(String user, String pass, String ip, String port, boolean isHttps, boolean shouldSavePassword, String deviceName) {
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("SAVE_PASSWORD", shouldSavePassword);
		
		editor.putBoolean("SERVER_HTTPS", isHttps);
		editor.putString("USERNAME", user);
		editor.putString("SERVER_ADDRESS", ip);
		editor.putString("SERVER_PORT", port);
		
        editor.putString("DEVICE_NAME", deviceName);
        // Remembers the server that the stored sub-accounts belong to; the watcher in onCreate
        // compares against it.
        editor.putString(UsersDataManager.SERVER_FOR_SUB_ACCOUNTS, ip);
        
		if (shouldSavePassword) {
			editor.putString("PASSWORD", pass);
			editor.putString("LOGGED_IN", "YES");
		} else {
			editor.putString("PASSWORD", "");
			editor.putString("LOGGED_IN", "NO");
		}
		editor.commit();
	}
	
	/**
	 * Exact, case-sensitive match on the account name; returns null when no accounts are loaded or
	 * none match.
	 */
	private UserAccountObject getUserAccountObject(String userName){
		if (accounts != null) {
			for (UserAccountObject ua: accounts) {
				if (userName.equals(ua.getName())){
					return ua;
				}
			}
		}
		return null;
	}
	
	/**
	 * Maps an account id to its account name and returns the input unchanged when nothing matches.
	 * For example, "1234" gives the name of the account whose id is 1234, if there is one.
	 */
	private String getUserForAccountId(String accountId) {
		if (accounts != null) {
			for (UserAccountObject ua : accounts) {
				if (accountId.equals(String.valueOf(ua.getAccountId()))) {
					return String.valueOf(ua.getName());
				}
			}
		}
		return accountId;
	}

	@Override
	public void onClick(View v) {
		final int viewId = v.getId();
		if (viewId == R.id.login_user) {// let the user type his username
			usernameEdit.setText(null);
		} else if (viewId == R.id.login_button) {
			// Each login variant first parses the server field, so the task snapshot sees the
			// current host and port; only the username type differs.
			fillGoneFields();
			LoginTask loginTask = new LoginTask(getContext(), SessionDataManager.UsernameType.UNDEFINED);
			loginTask.exec();
		} else if (viewId == R.id.login_by_account) {
			fillGoneFields();
			LoginTask loginTask = new LoginTask(getContext(), SessionDataManager.UsernameType.ACCOUNT_ID);
			loginTask.exec();
		} else if (viewId == R.id.login_by_customer) {
			fillGoneFields();
			LoginTask loginTask = new LoginTask(getContext(), SessionDataManager.UsernameType.CUSTOMER_ID);
			loginTask.exec();
		} else if (viewId == R.id.login_by_rs) {
			fillGoneFields();
			LoginTask loginTask = new LoginTask(getContext(), SessionDataManager.UsernameType.RS_ID);
			loginTask.exec();
		} else if (viewId == R.id.user_arrow_left) {

			// Wraps around, so with 3 accounts, moving left from 0 goes to 2. These listeners
			// exist only when accounts was loaded.
			if (currAccountPos == 0) {
				currAccountPos = accounts.size() - 1;
			} else {
				currAccountPos--;
			}
			usernameEdit.setText(accounts.get(currAccountPos).getName());
		} else if (viewId == R.id.user_arrow_right) {

			
			// Moving right from the last index goes back to 0.
			if (currAccountPos == accounts.size() - 1) {
				currAccountPos = 0;
			} else {
				currAccountPos++;
			}
			usernameEdit.setText(accounts.get(currAccountPos).getName());
		}
	}
	
	/**
	 * onPreExecute copies the form on the UI thread, and doInBackground uses only that copy plus
	 * the activity's helpers. The result is 0 for success, or else the id of the message to show.
	 */
	private static class LoginTask extends ParallelTask<Void, Void, Integer> {
		private Login mContext;
		private ProgressDialog progressDialog;
		SessionDataManager sessionManager;
		private String serverAddress;
		private String serverPort;
		private boolean https;
		private String loginUsername;
		private String loginPassword;
		private SessionDataManager.UsernameType type;
		private boolean passwordSave;

		private LoginTask(Login caller, SessionDataManager.UsernameType type) {
			mContext = caller;
			this.type = type;
		}
		
		@Override
		protected void onPreExecute() {
            ((ItvFusionApp) mContext.getApplication()).acquireWakeLock();
			progressDialog = ProgressDialog.show(mContext, null, mContext.getResources().getText(R.string.logging_in), false);

			progressDialog.show();

			
			// Reset the branding data
			try {
			    if (ItvFusionApp.isInstantiated(BrandingDataManager.class)) {
			        ItvFusionApp.getInstance(BrandingDataManager.class).resetBranding();
			    }
			} catch (InstantiationException e1) {}
			
			
			// serverAddress was just set by fillGoneFields, and the port is read from the EditText
			// that fillGoneFields filled.
			serverAddress = mContext.serverAddress;
			serverPort = mContext.serverPortEdit.getText().toString();
			https = mContext.serverHttpsCheck.isChecked();
			
			// Reading the username / password
			loginUsername = mContext.usernameEdit.getText().toString();
			loginPassword = mContext.passwordEdit.getText().toString();
			mContext.deviceName = mContext.deviceNameEdit.getText().toString();

			// A new session is built for the chosen server before each attempt, and doInBackground
			// logs in through it.
			sessionManager = SessionDataManager.newInstance(
					mContext.getApplication(), serverAddress, serverPort, https, R.raw.edgekeystore);
			passwordSave = mContext.passwordCheck.isChecked();
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			// Starts as a string resource id; R.id.login_error_456 is used as a separate marker
			// that opens the username chooser instead of showing a message.
			Integer ret = R.string.login_failed;
			DeviceFollowData deviceData = new DeviceFollowData(mContext);
			deviceData.setDeviceName(mContext.deviceName);
			deviceData.setDeviceType(DeviceFollowData.DeviceType.PHONE);
			// Tries the MAC address sources in order: one already held, then the context, then
			// wlan0, then eth0, and finally the Android id.
			if (!deviceData.hasMacAddress() && !deviceData.setMacFromContext(mContext)) {
				if (!deviceData.setMacFromInterface(mContext, "wlan0")) {
					if (!deviceData.setMacFromInterface(mContext, "eth0")) {
						deviceData.setMacFromAndroidId(mContext);
					}
				}
			}
			// Without a UUID no login is attempted, and no preferences are written in this branch.
			if (deviceData.getUuid() == null) {
				ret = R.string.server_unrachable;
				ItvLog.w(TAG, "no uuid can be set, wifi possibly off?");
			} else {
				deviceData.setIpAddress(StbManager.getIpAddress(mContext));
				try {
					UserAccountObject ua = mContext.getUserAccountObject(loginUsername);
					String userStr = loginUsername;
					// A typed name that matches a stored sub-account is sent as that account's id
					// with type ACCOUNT_ID, but only when the user did not pick a specific type.
					if (ua != null &&SessionDataManager.UsernameType.UNDEFINED == type) {
						userStr = ua.getAccountId();
						type = SessionDataManager.UsernameType.ACCOUNT_ID;
					}
					if (sessionManager.login(userStr, loginPassword, type, deviceData)) {
						// successful login
						try {
							// Refreshes the stored sub-accounts for this device's MAC address
							// after every successful login.
							ItvFusionApp.getInstance(UsersDataManager.class).retrieveAndStoreAccounts(
									sessionManager.getMacAddress());
						} catch (InstantiationException e) {
							ItvLog.w(TAG, e.toString());
						}

						if (sessionManager.hasRS() && sessionManager.getRemoteSchedulerData() != null) {
							//trying auto login to RS
							try {
								// Copies the session's scheduler data so that adding accountId and
								// password here leaves the original untouched.
								final JSONObject autoLoginRsData = new JSONObject(sessionManager.getRemoteSchedulerData().toString());
								final String accountId = sessionManager.getAccountId();
								autoLoginRsData.put("accountId", accountId);
								String pass = loginPassword;
								// Prefers the stored password of the matching sub-account over the
								// one typed.
								if (ItvFusionApp.isInstantiated(UsersDataManager.class)) {
									try {
										final UserAccountObject account = ItvFusionApp.getInstance(UsersDataManager.class).getCurrentAccount(accountId);
										if (account != null) {
											pass = account.getPassword();
										}
									} catch (InstantiationException e) {
										ItvLog.w(TAG, e.toString());
									}
								}

								autoLoginRsData.put("password", pass);
								ItvLog.d(TAG, "trying to autologin in RS for account " + accountId);
								// The return value is ignored and success is checked through
								// isInstantiated. Exceptions are swallowed because onPostExecute
								// shows the scheduler login page when no session exists.
								RemoteSchedulerManager.intantiate(
										mContext,
										R.raw.edgekeystore,
										autoLoginRsData,
										sessionManager.getAccountId());
								if (RemoteSchedulerManager.isInstantiated()) {
									ItvLog.d(TAG, "autologin in RS succeded");
								} else {
									ItvLog.d(TAG, "autologin in RS failed");
								}
								
							} catch (JSONException e) {
							} catch (RemoteSchedulerManager.RemoteSchedulerCommException e) {
								//we will try again after redirecting to login screen
							}
						}

						// When a sub-account matches, its id and password are saved instead of
						// what was typed, and restorePreferences maps the id back to the name.
						String userName = loginUsername;
						String password = loginPassword;
						try {
							final UserAccountObject account = ItvFusionApp.getInstance(UsersDataManager.class).getCurrentAccount(sessionManager.getAccountId());
							if(account!=null){
								userName = account.getAccountId();
								password = account.getPassword();
							}
						} catch (InstantiationException e) {
							ItvLog.w(TAG, e.toString());
						}
						mContext.saveLogin(userName, password, serverAddress, serverPort, https,
								passwordSave, mContext.deviceName);
						StbManager.initialize(mContext, sessionManager.getCustomerId(), 
								LayoutUtils.deviceType, mContext.deviceName);
						ret = 0;
					} else {
						ret = R.string.login_failed;
					}
				} catch (IOException e) {
					ret = R.string.server_unrachable;
				} catch (EdgeCommException e) {
					// Known error codes map to specific messages; any other error is logged and
					// keeps the default "login failed" text.
					EdgeCommError err = e.getError();
			        if (err != null && err.getReturnCode() == EdgeCommError.LOGIN_STATUS_MSG_PROVISION_PROBLEM){
			                ret = R.string.provision_problem;
			        } else if (err!= null && err.getReturnCode() == EdgeCommError.MAX_DEVICES_REACHED) {
			            ret = R.string.max_companion_devices;
			        } else if (err!= null && err.getReturnCode() == EdgeCommError.SUBSCRIBED_TO_ANOTHER_CUSTOMER) {
			            final String deviceId = err.getAdditionalInfo();
			            ret = R.string.deprovisioned_devices;
			            // The server's extra info is shown as the device id, and the label has to
			            // be changed on the UI thread.
			            mContext.runOnUiThread(new Runnable() {
			                @Override
			                public void run() {
			                    mContext.setDeviceId(deviceId);
			                }
			            });
			        } else if (err != null && err.getReturnCode() == EdgeCommError.UNABLE_TO_MATCH_USERNAME) {
                        ret = R.id.login_error_456;
                    } else {
			            ItvLog.e(TAG, err != null ? err.getMessage() : e.toString());
			        }
				}
				
				// Runs after every attempt that had a UUID, whether it succeeded or not. DEVICE_ID
				// is stored only once the session is initialized.
				SharedPreferences settings = mContext.getPreferences(MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("SAVE_PASSWORD", passwordSave);
				
				if (SessionDataManager.getInstance().isInitialized()) {
					editor.putString("DEVICE_ID", SessionDataManager.getInstance().getDeviceId());
				}
				editor.commit();
			}
			return ret;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			progressDialog.dismiss();
			// On success it shows page 2 when no feature is enabled. Otherwise it goes straight on
			// when the scheduler is already logged in or not offered, and it shows the scheduler
			// login page when that login is still needed.
			if (result == 0) {
				InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mContext.loginResult.getWindowToken(), 0);
				if (!SessionDataManager.getInstance().hasAnyFeature()){
					mContext.showNoFeaturesEnabled();
					return;
				} else if (!RemoteSchedulerManager.isInstantiated()) {
					// Uses the stored scheduler password for an automatic second-stage login only
					// when "save" is still checked.
					if (mContext.passwordCheck.isChecked()  && SessionDataManager.getInstance().hasRS() 
							&& mContext.mRemoteSchedulerPassword != null) {
						mContext.showRSLoginDialog(mContext.mRemoteSchedulerPassword);
					} else if (SessionDataManager.getInstance().hasRS()) {
						mContext.showRSLoginDialog(null);
					} else {
						mContext.startMainActivity();
						return;
					}
				} else {
					try {
						RecordingsDataManager.prepare();
					} catch (CalledFromWrongThreadException e) {
						//no DVR and supposed to be
					}
					mContext.startMainActivity();
					return;
				}
			} else if (result == R.id.login_error_456) {
				mContext.showUsernameIdChooser(loginUsername);
			} else {
				mContext.showMainLoginDialog();
				// result is a string resource id here; clearing LOGGED_IN stops the next launch
				// from trying the automatic login again.
				mContext.loginResult.setText(result);				
				SharedPreferences settings = mContext.getPreferences(MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("LOGGED_IN", "NO");
				editor.commit();
			}
		}
	
	}
}
