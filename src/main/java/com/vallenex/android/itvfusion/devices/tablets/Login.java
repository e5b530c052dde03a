/*
 * Runs the login screen: it fills a form from saved private preferences and, if the last login was
 * saved as logged in or an NFC_URI extra is present, presses the login button by itself. Every
 * login button first splits the server field into host, port and scheme, then starts a LoginTask.
 * That task reads the form on the UI thread, logs in through a new SessionDataManager on a
 * background thread, stores the outcome in preferences and then picks a ViewFlipper page or starts
 * MainActivity. Page 1 collects a RemoteSchedulerManager password and hands it to RSLoginTask. The
 * arrow buttons cycle the username through the accounts kept by UsersDataManager.
 */
package com.vallenex.android.itvfusion.devices.tablets;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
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
 * Activity that is also the single click listener for the four login buttons and both account
 * arrows; onClick dispatches on the view id.
 */
@SuppressWarnings("deprecation")
public class Login extends Activity implements android.view.View.OnClickListener {
    private static final String TAG = Login.class.getSimpleName();

    /**
     * Form widgets are bound in onCreate and read by LoginTask.onPreExecute, so they must exist
     * before any click, including the automatic one at the end of onCreate.
     */
    EditText usernameEdit; 
    EditText passwordEdit;
    CheckBox passwordCheck;
    EditText serverIpEdit;
    EditText serverPortEdit;
    CheckBox serverHttpsCheck;
    EditText deviceNameEdit;
    TextView loginResult;
    
    
    /**
     * Host only, without scheme or port; fillGoneFields overwrites it from the server field, and
     * LoginTask reads this field rather than the edit text.
     */
    String serverAddress;
    String deviceName;
    String loginUsername, loginPassword;
    String serverPort;
    String loginLogoFile;
    Bitmap loginLogo;
    boolean passwordSave, serverHttps;
    /**
     * Taken from a string resource; when it is non-empty the server field is preset to it and
     * hidden.
     */
    private String predefinedAddress;
    
    /**
     * Loaded from preferences; stays null unless a RemoteSchedulerManager login succeeded while
     * SAVE_PASSWORD was true.
     */
    private String mRemoteSchedulerPassword;
    
    private UsersDataManager usersManager;
    /**
     * Filled by setSubaccountsLayout; both account lookups and the arrow handlers depend on it.
     */
    private List<UserAccountObject> accounts;
    /**
     * Index into accounts for the arrow buttons; it starts at 0 whatever username is shown and
     * wraps at both ends.
     */
    private int currAccountPos = 0;
    
    /**
     * Holo light dialog theme wrapper used as the context for both tasks' progress dialogs.
     */
    private ContextThemeWrapper mWrapper;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Also sets LayoutUtils.deviceType, which LoginTask later passes to StbManager.initialize.
        LayoutUtils.initialize(this, getResources().getDisplayMetrics(), getResources().getBoolean(R.bool.tablet));
        
        RemoteSchedulerManager.release();
        
        mWrapper = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        restorePreferences();
        
        // A LOGGED_IN extra of false stores "NO", so the auto-login check at the end of onCreate
        // does not fire; with no extra the default true leaves the stored flag alone.
        if(getIntent() != null)
        	if(getIntent().getBooleanExtra("LOGGED_IN", true) == false) {
        		SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
        		
        		editor.putString("LOGGED_IN", "NO");
        		editor.commit();
        	}
        
        getActionBar().hide();
        setContentView(R.layout.login);
   
        // UsersDataManager is created at most once per application; if either exception is thrown,
        // usersManager stays null and the account arrows stay hidden.
        try {
            if (!ItvFusionApp.isInstantiated(UsersDataManager.class)) {
                UsersDataManager.instantiate(getApplicationContext());
            }
            usersManager = ItvFusionApp.getInstance(UsersDataManager.class);
        }  catch (JSONException e) {
            ItvLog.e(TAG, "Problem retrieving accounts from local storage");
        } catch (InstantiationException ie) {
            ItvLog.e(TAG, ie.toString());
        }
        
        // The arrows must be found before setSubaccountsLayout runs, because it sets their
        // visibility and listeners.
        leftArr = findViewById(R.id.user_arrow_left);
        rightArr = findViewById(R.id.user_arrow_right);
        setSubaccountsLayout();
        
        // Called again now that setSubaccountsLayout may have loaded accounts, so a stored account
        // id in USERNAME can be mapped back to its display name.
        restorePreferences();
       
        if (getIntent() != null && getIntent().getStringExtra("LOGIN_MESSAGE") != null)
            ((TextView)findViewById(R.id.login_result)).setText(getIntent().getStringExtra("LOGIN_MESSAGE"));
        
        if(loginLogo != null)
            ((ImageView)findViewById(R.id.login_itv_logo)).setImageBitmap(loginLogo);
        
        usernameEdit = (EditText)findViewById(R.id.login_user);
        
        passwordEdit = (EditText)findViewById(R.id.login_pass);
        passwordEdit.setText(loginPassword);
        
        passwordCheck = (CheckBox)findViewById(R.id.login_save);
        passwordCheck.setChecked(passwordSave);
            
        serverHttpsCheck = (CheckBox)findViewById(R.id.https);
        serverHttpsCheck.setChecked(serverHttps);
        
        serverIpEdit = (EditText)findViewById(R.id.login_server);
        if("".equals(predefinedAddress))
            serverIpEdit.setText(getAddressString(serverHttps, serverAddress, serverPort));
        else {
            serverIpEdit.setText(predefinedAddress);
            serverIpEdit.setVisibility(View.GONE);
        }
       
        serverPortEdit = (EditText)findViewById(R.id.login_port);
        serverPortEdit.setText(serverPort);
        
        // Server saved by the last successful login; the arrows may show only while the entered
        // server text contains it.
        final String server = getPreferences(MODE_PRIVATE).getString(UsersDataManager.SERVER_FOR_SUB_ACCOUNTS, "");
        
        serverIpEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String enteredServer = s.toString();
				// A matching server re-runs the usual account check; any other server hides the
				// arrows, because the stored accounts belong to the saved server.
				if (enteredServer.contains(server)) {
					setSubaccountsLayout();
				} else {
					leftArr.setVisibility(View.GONE);
					rightArr.setVisibility(View.GONE);
				}
			}
		});
        
        deviceNameEdit = (EditText)findViewById(R.id.login_device_name);
        deviceNameEdit.setText(deviceName);
        
        loginResult = (TextView)findViewById(R.id.login_result);
        
        // Written by LoginTask whenever the session was initialized; null before that, which
        // leaves the device id label as the layout has it.
        String deviceId = this.getPreferences(MODE_PRIVATE).getString("DEVICE_ID", null);
        setDeviceId(deviceId);
      
        findViewById(R.id.login_button).setOnClickListener(this);

        findViewById(R.id.login_by_account).setOnClickListener(this);
        findViewById(R.id.login_by_customer).setOnClickListener(this);
        findViewById(R.id.login_by_rs).setOnClickListener(this);
        // Maps a stored account id to an account name when accounts are loaded; otherwise the
        // value is unchanged.
        loginUsername = getUserForAccountId(loginUsername);
        usernameEdit.setText(loginUsername);
        // Auto-login goes through onClick exactly like a tap, using UsernameType.UNDEFINED.
        // LOGGED_IN is "YES" only after saveLogin ran with the save-password box checked.
        if (this.getPreferences(MODE_PRIVATE).getString("LOGGED_IN", "NO").equals("YES") 
        		|| getIntent().getStringExtra("NFC_URI") != null)
        	findViewById(R.id.login_button).performClick();
    }

    /**
     * Releases the wake lock taken by LoginTask.onPreExecute, so leaving the screen during a login
     * drops it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        ((ItvFusionApp) getApplication()).releaseWakeLock();
    }
    
    /**
     * A null id leaves the label untouched; otherwise the label prefix from resources is followed
     * by the id.
     */
    private void setDeviceId(String deviceId) {
    	if (deviceId != null) {
    		((TextView)findViewById(R.id.login_device_id)).setText(getString(R.string.login_device_id) + " " + deviceId);
    	}
    }

    View leftArr;
    View rightArr;
    /**
     * Refreshes the accounts field and attaches the arrow listeners whenever accounts exist, but
     * shows the arrows only when there are at least two to cycle through.
     */
    private void setSubaccountsLayout() {
    	if (usersManager != null && usersManager.areAccountsAvailable()) {
    		accounts = usersManager	.getAccounts();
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
        // Only an explicit "http" prefix that is not "https" counts as plain HTTP, so bare hosts
        // are treated as HTTPS.
        boolean isNotHttps = address.startsWith("http") && !address.startsWith("https");
        serverHttpsCheck.setChecked(!isNotHttps);
        int slashIndex = address.lastIndexOf("/");
        int colonIndex = address.lastIndexOf(":");
        if(colonIndex < slashIndex) // the colon belongs to the scheme, not to a port
            colonIndex = -1;
                
       String port;
       
        if(colonIndex!=-1) {
            port = address.substring(colonIndex + 1);
            // The host starts after the last slash, or at 0 when there is no slash, and ends
            // before the port colon.
            serverAddress = address.substring(slashIndex + 1, colonIndex);
        }
        else
        {
            if(isNotHttps)
                port = String.valueOf(SessionDataManager.DEFAULT_HTTP_PORT);
            else
                port = String.valueOf(SessionDataManager.DEFAULT_HTTPS_PORT);
            
            serverAddress = address.substring(slashIndex + 1);
        }
        // LoginTask reads the port from this field, so it must be written before the task starts.
        serverPortEdit.setText(port);
    }
    
    
    /**
     * Returns an empty string unless both host and port are non-empty, so a first run shows an
     * empty server field.
     */
    private String getAddressString(boolean https, String ip, String port) {
        String addr = "";
        if(!ip.equals("") && !port.equals("")) {
            if(https)
                addr += "https://";
            else
                addr += "http://";
            addr += ip + ":" + port;
        }
        return addr;
        
    }
    
    /**
     * Returns the activity typed as Login, so anonymous listeners can pass the activity, not
     * themselves, to the task constructors.
     */
    private Login getContext(){
        return this;
    }

    
    /**
     * Reads every login field from the activity-private preferences, with HTTPS defaulting to true
     * and the device name to Build.MODEL. Only the logo file name comes from the default shared
     * preferences.
     */
    private void restorePreferences() {
    	serverAddress = this.getPreferences(MODE_PRIVATE).getString("SERVER_ADDRESS", "");
        serverPort = this.getPreferences(MODE_PRIVATE).getString("SERVER_PORT", "");
        loginUsername = getPreferences(MODE_PRIVATE).getString("USERNAME", "");
        // The mapping only takes effect once accounts is non-null, which is why onCreate calls
        // this method a second time.
        loginUsername = getUserForAccountId(loginUsername);
        loginPassword = getPreferences(MODE_PRIVATE).getString("PASSWORD", "");
        passwordSave = this.getPreferences(MODE_PRIVATE).getBoolean("SAVE_PASSWORD", false);
        serverHttps = this.getPreferences(MODE_PRIVATE).getBoolean("SERVER_HTTPS", true);
        mRemoteSchedulerPassword = this.getPreferences(MODE_PRIVATE).getString("REMOTE_SCHEDULER_PASSWORD", null);
        deviceName = this.getPreferences(MODE_PRIVATE).getString("DEVICE_NAME", Build.MODEL);
        predefinedAddress = getString(R.string.predefined_server);

        SharedPreferences defaultSharedPrefs = getDefaultPreferences();

        // Name of a file in the external cache directory; when it is absent, loginLogo stays null
        // and the layout's logo is kept.
        loginLogoFile = defaultSharedPrefs.getString("LOGIN_LOGO_FILE", null);

        if(loginLogoFile!=null) {
            ItvLog.i(TAG, "operator logo found in files: " + loginLogoFile);
            InputStream is = null;
            try
            {
                is = new FileInputStream(new File(getExternalCacheDir(), loginLogoFile));
                // A missing file throws FileNotFoundException, which the IOException handler logs,
                // leaving loginLogo unchanged.
                loginLogo = BitmapFactory.decodeStream(is);
                ItvLog.d(TAG, "Login screen logo found");
            }catch (IOException e) {
                  ItvLog.w(TAG, e.toString());
            }finally{

                if (is != null)
                    try{
                        is.close();
                    } catch (Exception e) {};
            }
        }else
            ItvLog.i(TAG, "operator logo not found in files");

    }

      /**
       * Saves the form after a successful login. The server is also stored under
       * SERVER_FOR_SUB_ACCOUNTS for the arrow check in onCreate, and LOGGED_IN becomes "YES" only
       * together with a saved password.
       */
      private void saveLogin(String username, String password, String server, String port, boolean https, boolean savePass, String deviceName) {
            SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
            editor.putBoolean("SAVE_PASSWORD", savePass);
            editor.putBoolean("SERVER_HTTPS", https);
            editor.putString("USERNAME", username);
            editor.putString("SERVER_ADDRESS", server);
            editor.putString("SERVER_PORT", port);
            editor.putString("DEVICE_NAME", deviceName);
            editor.putString(UsersDataManager.SERVER_FOR_SUB_ACCOUNTS, server);
            if(savePass) {
                editor.putString("PASSWORD", password);
                editor.putString("LOGGED_IN", "YES");
            }
            else {    
                editor.putString("PASSWORD", "");
                editor.putString("LOGGED_IN", "NO");
            }
            editor.commit();
        }
        
        /**
         * Flipper page 2; LoginTask shows it when the session reports no features at all.
         */
        private void showNoFeaturesEnabled() {
            ViewFlipper vf = ((ViewFlipper)findViewById(R.id.login_flipper));
            vf.setDisplayedChild(2);
        }
        
        /**
         * Shows flipper page 1 with the username taken from the session's RemoteSchedulerManager
         * data and locked. Skip goes straight to MainActivity, OK submits the typed password, and
         * a non-null argument is submitted at once.
         */
        private void showRSLoginDialog(String password) {
            ViewFlipper vf = ((ViewFlipper)findViewById(R.id.login_flipper));
            vf.setDisplayedChild(1);
            
            ((EditText)findViewById(R.id.login_rs_user)).setText(SessionDataManager.getInstance().getRemoteSchedulerData().optString("userName"));
            ((EditText)findViewById(R.id.login_rs_user)).setEnabled(false);
            
                        
            findViewById(R.id.login_rs_skipbutton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startMainActivity();
                }
            });
            
            findViewById(R.id.login_rs_okbutton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String password = ((EditText)findViewById(R.id.login_rs_pass)).getText().toString();
                    new RSLoginTask(getContext()).exec(password);
                }
            });
            
            if(password != null) { // the case when user always remember password for RS
                new RSLoginTask(getContext()).exec(password);
            } 
        }
        

        /**
         * Flipper page 3, shown when the server answers UNABLE_TO_MATCH_USERNAME.
         */
        private void showUsernameIdChooser(String username) {
            ViewFlipper vf = ((ViewFlipper)findViewById(R.id.login_flipper));
            vf.setDisplayedChild(3);
        }
        
        /**
         * Flipper page 0, the main form, which every failure result returns to.
         */
        private void showMainLoginDialog() {
            ViewFlipper vf = ((ViewFlipper)findViewById(R.id.login_flipper));
            vf.setDisplayedChild(0);
        }
        
        
        /**
         * Static task that holds an explicit Login reference. It returns 0 on success, the code of
         * a RemoteSchedulerCommException, or -1 for any other failure.
         */
        private static final class RSLoginTask extends ParallelTask<String, Void, Integer> {

            private Login mContext; 
            private ProgressDialog progressDialog;
            private String password;
            
            public RSLoginTask(Login context) {
                        this.mContext = context;
                    
            }
            
            @Override
            protected void onPreExecute() {
                progressDialog = ProgressDialog.show(mContext.mWrapper, null, mContext.getString(R.string.rs_login), true);
            }
            
            @Override
            protected Integer doInBackground(String... params) {
                this.password = params[0];
                
                try {
                    // Stores the password in the session's shared JSON, which is the same object
                    // passed to RemoteSchedulerManager.intantiate below.
                    SessionDataManager.getInstance().getRemoteSchedulerData().putOpt("password", password);
                    boolean success = RemoteSchedulerManager.intantiate(mContext, R.raw.edgekeystore, SessionDataManager.getInstance().getRemoteSchedulerData(), 
                                SessionDataManager.getInstance().getAccountId());
                    ItvLog.d(TAG, "RS login " + success);
                    if(success) {
                        // The password is kept only while SAVE_PASSWORD is true; otherwise null is
                        // written, which removes the key, so the next login asks again.
                        if(mContext.getPreferences(MODE_PRIVATE).getBoolean("SAVE_PASSWORD", false)) {
                            mContext.saveRSPassword(password);
                        }else {
                            mContext.saveRSPassword(null);
                        }
                        return 0;
                    }
                } catch (JSONException e) {
                    ItvLog.w(TAG,e.toString());
                } catch (RemoteSchedulerManager.RemoteSchedulerCommException e) {
                    ItvLog.d(TAG, "RS Comm exception " + e.getCode());
                    // An HTTP 401 code comes back here and shows the login failed text in
                    // onPostExecute.
                    return e.getCode();
                }
                return -1;
            }
            
            @Override
            protected void onPostExecute(Integer result) {
                progressDialog.dismiss();
                TextView rsResult = (TextView)mContext.findViewById(R.id.login_rs_result);
                if(result==0){
                    try
                    {
                        // Prepared on the UI thread before MainActivity starts; the wrong-thread
                        // exception is ignored.
                        RecordingsDataManager.prepare();
                    } catch (CalledFromWrongThreadException e)
                    {
                        ;
                    }
                    mContext.startMainActivity();
                }
                else if (result==HttpStatus.SC_UNAUTHORIZED) {
                    rsResult.setText(R.string.login_failed);
                }
                else {
                    // Any other failure shows login failed for an empty password and server
                    // unreachable otherwise, e.g. -1 with "abc" shows unreachable.
                    if(password==null||"".equalsIgnoreCase(password)) 
                            rsResult.setText(R.string.login_failed);
                    else
                            rsResult.setText(R.string.server_unrachable);
                }
            }
            
        }
        
        private void saveRSPassword(String password) {
            SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
            editor.putString("REMOTE_SCHEDULER_PASSWORD", password);
            editor.commit();
        }
        
        /**
         * NFC extras are forwarded only when NFC_CUSTOMER equals the logged-in customer id.
         * finish() removes the login screen so Back does not return to it.
         */
        private void startMainActivity() {
        	Intent intent = new Intent(this, MainActivity.class);
        	if (getIntent().getStringExtra("NFC_CUSTOMER") != null && 
        			getIntent().getStringExtra("NFC_CUSTOMER").equals(
        					SessionDataManager.getInstance().getCustomerId())) {
        		intent.putExtra("NFC_CUSTOMER", getIntent().getStringExtra("NFC_CUSTOMER"));
        		intent.putExtra("NFC_URI", getIntent().getStringExtra("NFC_URI"));
        		intent.putExtra("NFC_POSITION", getIntent().getStringExtra("NFC_POSITION"));
        	}
        	startActivity(intent);
            finish();
        }
        
        /**
         * Returns the account name whose id matches, or the input unchanged when no accounts are
         * loaded or none matches.
         */
        private String getUserForAccountId(String accountId) {
        	if (accounts != null) {
				for (UserAccountObject ua: accounts) {
					if (accountId.equals(String.valueOf(ua.getAccountId()))) {
						accountId = String.valueOf(ua.getName());
						break;
					}
				}
				
			}
		return accountId;
	}
        
        /**
         * Null when there are no accounts or no name matches; LoginTask then sends the typed name
         * as it is.
         */
        private UserAccountObject getUserAccountObject(String userName) {
        	if (accounts != null) {
				for (UserAccountObject ua: accounts) {
					if (userName.equals(ua.getName())) {
						return ua;
					}
				}
			}
        	return null;
		}
        
        /**
         * Login for one username type. onPreExecute copies the form on the UI thread,
         * doInBackground returns 0, a string resource id or the view id R.id.login_error_456, and
         * onPostExecute picks the next screen from that value.
         */
        private static class LoginTask extends ParallelTask<Void, Void, Integer>
        {
            private Login mContext;
            private ProgressDialog progressDialog;
            private String serverAddress;
            private String serverPort;
            private boolean https;
            private String loginPassword;
            private String loginUsername;
            private boolean passwordSave;
            private SessionDataManager.UsernameType type;
            SessionDataManager sessionManager;

            private LoginTask(Login context, SessionDataManager.UsernameType type) {
                mContext = context;
                this.type = type;
            }

            @Override
            protected void onPreExecute() {
                ((ItvFusionApp)mContext.getApplication()).acquireWakeLock();

                progressDialog = ProgressDialog.show(mContext.mWrapper, null, mContext.getResources().getText(R.string.logging_in), false);
                progressDialog.show();

                try
                {
                    // Branding is reset only if it already exists; an InstantiationException is
                    // ignored.
                    if (ItvFusionApp.isInstantiated(BrandingDataManager.class)) {
                        BrandingDataManager brandingManager = ItvFusionApp.getInstance(BrandingDataManager.class);
                        brandingManager.resetBranding();
                    }
                } catch (InstantiationException e)
                {
                }

                // Host comes from the field that fillGoneFields set, so every caller must run
                // fillGoneFields first.
                serverAddress = mContext.serverAddress;
                serverPort = mContext.serverPortEdit.getText().toString();
                https = mContext.serverHttpsCheck.isChecked();
                loginUsername = mContext.usernameEdit.getText().toString();
                loginPassword = mContext.passwordEdit.getText().toString();
                passwordSave = mContext.passwordCheck.isChecked();
                // Written back to the activity so saveLogin and StbManager.initialize use the
                // edited name.
                mContext.deviceName = mContext.deviceNameEdit.getText().toString();
                // Built for the entered server; this instance is the one that performs the login
                // and is read again in onPostExecute.
                sessionManager = SessionDataManager.newInstance(mContext.getApplication(), serverAddress, serverPort, https, R.raw.edgekeystore);
            }

            @Override
            protected Integer doInBackground(Void... params) {
                DeviceFollowData dfd = new DeviceFollowData(mContext);
                dfd.setDeviceName(mContext.deviceName);
                dfd.setDeviceType(DeviceFollowData.DeviceType.TABLET);

                // MAC sources are tried in order: context, wlan0, eth0 and finally the Android ID,
                // each only when the one before returned false.
                if(!dfd.hasMacAddress()) {
                    if(!dfd.setMacFromContext(mContext))
                        if(!dfd.setMacFromInterface(mContext, "wlan0"))
                            if(!dfd.setMacFromInterface(mContext,"eth0"))
                                dfd.setMacFromAndroidId(mContext);
                }
                    

                // Without a uuid the task stops with the unreachable message, before any login or
                // preference write.
                if(dfd.getUuid()==null){
                    ItvLog.w(TAG, "no uuid can be set, wifi possibly off?");
                    return R.string.server_unrachable;
                }
                
                dfd.setIpAddress(StbManager.getIpAddress(mContext));

                // Stays login_failed when login returns false without throwing.
                int result = R.string.login_failed;
                try
                {
                	UserAccountObject ua = mContext.getUserAccountObject(loginUsername);
					String username = loginUsername;
					// Only the generic button remaps a typed account name to its account id with
					// type ACCOUNT_ID; the explicit-type buttons send the text as typed.
					if (ua != null && type == SessionDataManager.UsernameType.UNDEFINED) {
						username = ua.getAccountId();
						type = SessionDataManager.UsernameType.ACCOUNT_ID;
					} 
					if (sessionManager.login(username, loginPassword, type, dfd)) {
						try {
							UsersDataManager usersDataManager = ItvFusionApp.getInstance(UsersDataManager.class);
							// Refreshes the stored accounts for this device's MAC after every
							// successful login.
							usersDataManager.retrieveAndStoreAccounts(sessionManager.getMacAddress());
						} catch (InstantiationException e) {
							ItvLog.w(TAG, e.toString());
						}

						if (sessionManager.hasRS()
								&& sessionManager.getRemoteSchedulerData() != null) {
								try {
									// The toString round trip makes a copy, so the added accountId
									// and password do not change the session's own JSON.
									JSONObject remoteSchedulerData = new JSONObject(sessionManager.getRemoteSchedulerData().toString());
									String accountId = sessionManager.getAccountId();
									remoteSchedulerData.put("accountId", accountId);
									String password = loginPassword;
									// Prefers the stored password of the current account over the
									// typed one.
									if (ItvFusionApp.isInstantiated(UsersDataManager.class)) {
										try {
											UsersDataManager usersDataManager = ItvFusionApp.getInstance(UsersDataManager.class);
											UserAccountObject account = usersDataManager.getCurrentAccount(accountId);
											if (account != null) {
												password = account.getPassword();
											}
										} catch (InstantiationException e) {
											ItvLog.w(TAG, e.toString());
										}
									}
									remoteSchedulerData.put("password", password);
									ItvLog.d(TAG, "trying to autologin in RS for account " + accountId);
									// Success is read from isInstantiated, and both exceptions are
									// swallowed, so a failed RemoteSchedulerManager login never
									// fails the main login; onPostExecute then offers page 1.
									RemoteSchedulerManager.intantiate(mContext, R.raw.edgekeystore, remoteSchedulerData, sessionManager.getAccountId());
									if(RemoteSchedulerManager.isInstantiated()) {
										ItvLog.d(TAG, "autologin in RS succeded");
									} else {
										ItvLog.d(TAG, "autologin in RS failed");
									}
								} catch (RemoteSchedulerManager.RemoteSchedulerCommException e) {
								} catch (JSONException e) {
								}
						}
                                
						// Prefers the current account's id and stored password, so the next start
						// restores an id that restorePreferences maps back to a name.
						String userForSave = loginUsername;
						String passForSave = loginPassword;
						try {
							UsersDataManager usersDataManager = ItvFusionApp.getInstance(UsersDataManager.class);
							UserAccountObject newAccount = usersDataManager.getCurrentAccount(sessionManager.getAccountId());
							if (newAccount != null) {
								userForSave = newAccount.getAccountId();
								passForSave = newAccount.getPassword();
							}
						} catch (InstantiationException e) {
							ItvLog.w(TAG, e.toString());
						}
						mContext.saveLogin(userForSave, passForSave, serverAddress,
								serverPort, https, passwordSave, mContext.deviceName);
						StbManager.initialize(mContext, SessionDataManager.getInstance().getCustomerId(), LayoutUtils.deviceType,
								mContext.deviceName);
						result = 0;
					}
					
                } catch (IOException e)
                {
                    result = R.string.server_unrachable;
                }catch (EdgeCommException e)
                {         
                    final EdgeCommError eCommError = e.getError();
                    // A provision problem keeps its message; the chain below then reaches its
                    // logging branch without changing result.
                    if(eCommError!=null&&eCommError.getReturnCode()==EdgeCommError.LOGIN_STATUS_MSG_PROVISION_PROBLEM)
                        result = R.string.provision_problem;
                    if (eCommError!=null&&eCommError.getReturnCode()==EdgeCommError.MAX_DEVICES_REACHED)
                        result = R.string.max_companion_devices;
                    else if (eCommError != null && eCommError.getReturnCode() == EdgeCommError.SUBSCRIBED_TO_ANOTHER_CUSTOMER) {
                        result = R.string.deprovisioned_devices;
                        // setDeviceId touches views, so it runs on the UI thread and shows the
                        // error's additional info as the device id.
                        mContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mContext.setDeviceId(eCommError.getAdditionalInfo());
                            }
                        });
                    } else if (eCommError != null && eCommError.getReturnCode() == EdgeCommError.UNABLE_TO_MATCH_USERNAME) {
                        // A view id used as a marker, so onPostExecute can tell it apart before
                        // treating result as a string id.
                        result = R.id.login_error_456;
                    } else {
                        ItvLog.e(TAG, eCommError != null ? eCommError.getMessage() : e.toString());
                    }
                }
                // Runs after every attempt that got past the uuid check: SAVE_PASSWORD always, and
                // DEVICE_ID whenever the session was initialized, even after a failed login.
                SharedPreferences.Editor editor = mContext.getPreferences(MODE_PRIVATE).edit();
                editor.putBoolean("SAVE_PASSWORD", passwordSave);
                if(SessionDataManager.getInstance().isInitialized()) {
                	editor.putString("DEVICE_ID", 
                				SessionDataManager.getInstance().getDeviceId());	
                }
                editor.commit();
                return result;
            }

            @Override
            protected void onPostExecute(Integer result) {
                progressDialog.dismiss();
                
                // On success the keyboard is hidden, then the order is: no features, then
                // RemoteSchedulerManager login still needed, then MainActivity.
                if (result == 0) {
                	InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mContext.loginResult.getWindowToken(), 0);
                	if(!SessionDataManager.getInstance().hasAnyFeature()) {
                        mContext.showNoFeaturesEnabled();
                    } else if(!RemoteSchedulerManager.isInstantiated()){
                        // The stored password is submitted automatically only when the save box is
                        // checked; otherwise page 1 waits for input.
                        if(mContext.passwordCheck.isChecked() && sessionManager.hasRS() && mContext.mRemoteSchedulerPassword!=null) {
                            mContext.showRSLoginDialog(mContext.mRemoteSchedulerPassword);
                        }else if (sessionManager.hasRS()){
                            mContext.showRSLoginDialog(null);
                        }else {
                            mContext.startMainActivity();
                        }
                    }else {
                        try
                        {
                            RecordingsDataManager.prepare();
                        } catch (CalledFromWrongThreadException e)
                        {
                            ;
                        }
                        mContext.startMainActivity();
                    }
                } else if (result == R.id.login_error_456) {
                    mContext.showUsernameIdChooser(loginUsername);
                } else {
                    mContext.showMainLoginDialog();
                    try {
                        // setText(int) throws NotFoundException when result is not a string id; it
                        // is logged and the message stays unchanged.
                        mContext.loginResult.setText(result.intValue());
                    } catch (Resources.NotFoundException e) {
                        ItvLog.w(TAG, "the error thrown by login does not carry a valid string resource id");
                    }
                    // Clears LOGGED_IN so a failed auto-login does not repeat on the next start.
                    SharedPreferences.Editor editor = mContext.getPreferences(MODE_PRIVATE).edit();
                    editor.putString("LOGGED_IN", "NO");
                    editor.commit();
                }
            }
        }
        
        /**
         * Default shared preferences, used here only for the login logo file name.
         */
        private SharedPreferences getDefaultPreferences(){
            return PreferenceManager.getDefaultSharedPreferences(this);
          }

		@Override
		public void onClick(View view) {
			int id = view.getId();
			// All four login buttons parse the server field first and differ only in the username
			// type passed to LoginTask.
			if (id == R.id.login_button) {
				fillGoneFields();
				new LoginTask(getContext(), SessionDataManager.UsernameType.UNDEFINED).exec();
			} else if (id == R.id.login_by_account) {
				fillGoneFields();
                new LoginTask(getContext(), SessionDataManager.UsernameType.ACCOUNT_ID).exec();
			} else if (id == R.id.login_by_customer) {
				fillGoneFields();
                new LoginTask(getContext(), SessionDataManager.UsernameType.CUSTOMER_ID).exec();
			} else if (id == R.id.login_by_rs) {
				fillGoneFields();
                new LoginTask(getContext(), SessionDataManager.UsernameType.RS_ID).exec();
			} else if (id == R.id.user_arrow_left) {
				// The arrows wrap around: with three accounts, left at position 0 goes to 2 and
				// right at position 2 goes to 0.
				if (currAccountPos == 0) {
					currAccountPos = accounts.size() - 1;
				} else {
					currAccountPos--;
				}
				usernameEdit.setText(accounts.get(currAccountPos).getName());
			} else if (id == R.id.user_arrow_right) {
				if (currAccountPos == accounts.size() - 1) {
					currAccountPos = 0;
				} else {
					currAccountPos++;
				}
				usernameEdit.setText(accounts.get(currAccountPos).getName());
			}        
		}
    
}
