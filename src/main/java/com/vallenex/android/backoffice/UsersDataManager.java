/*
 * Holds the list of user accounts tied to a device. The list is loaded from the app's private
 * SharedPreferences at construction and refreshed from the server through ItvEdgeManager. A
 * refresh saves the raw account array back to preferences and re-parses it into
 * UserAccountObjects. It then looks up ids in that list to set the session's current account and
 * master password in SessionDataManager. Any communication or JSON failure during a refresh leaves
 * an empty in-memory list.
 */
package com.vallenex.android.backoffice;

import android.content.Context;
import android.content.SharedPreferences;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvList;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A {@link Singleton} class used for retrieving and managing data about user accounts.
 */
public class UsersDataManager implements Singleton {
    
	/** Key for storing sub accounts data to shared prefs */
	public static String SUB_ACCOUNTS = "sub_accounts";
	
	/** Key for storing server info to shared prefs */
	public static String SERVER_FOR_SUB_ACCOUNTS = "server_for_accounts";
    
    private static String TAG = UsersDataManager.class.getSimpleName();
    
    private SharedPreferences preferences;
    /**
     * Null until a saved list is found or retrieveAndStoreAccounts runs; readers check for null.
     */
    private ItvList<UserAccountObject> accounts;
    
    

    /**
     * Initializes {@link #preferences} and parses list of {@link #accounts}.
     * 
     * @param context used to initialize {@link #preferences}
     * @throws JSONException
     */
    public UsersDataManager(Context context) throws JSONException {

        // Private preference file named after the package, holding both keys declared above.
        preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        String accountsString = preferences.getString(SUB_ACCOUNTS, "");
        // An empty string, the default when the key is missing, leaves accounts null; a malformed
        // saved string throws JSONException out of the constructor.
        if (!"".equalsIgnoreCase(accountsString)) {
            JSONArray accountArr = new JSONArray(accountsString);
            accounts = new ItvList<UserAccountObject>().parseFromJSONArray(accountArr, UserAccountObject.class);
        }
    }


    /**
     * Retrieves all accounts tied to the passed-in device and stores the result in
     * {@link SharedPreferences}. Also it tries to find the current {@link UserAccountObject}
     * and set it to {@link SessionDataManager#setCurrentAccount(UserAccountObject)}.
     * Also ties the master password to current session.
     * 
     * @param deviceId device id to retrieve accounts for
     * @throws InstantiationException 
     */
    public void retrieveAndStoreAccounts(String deviceId) throws InstantiationException {
      
    	try {
    		
    		JSONObject profileJSON = ItvFusionApp.getInstance(ItvEdgeManager.class).doWSGetAccounts(deviceId);
    		// A null reply is turned into a JSONException so it follows the malformed-data path
    		// and ends with an empty list.
    		if (profileJSON == null) {
    			throw new JSONException("No customerInfo");
    		}
    		
            JSONObject accountList = profileJSON.getJSONObject("accountList");

            JSONArray arr = accountList.optJSONArray("account");

            // a single account may come as an object instead of an array
            if (arr == null) {
                // getJSONObject throws when "account" is missing altogether, which also ends in
                // the empty list.
                JSONObject account = accountList.getJSONObject("account");
                arr = new JSONArray();
                arr.put(account);
            }

            SharedPreferences.Editor editor = preferences.edit();
            // The normalized form is saved, always an array even for one account, so the
            // constructor can always parse it with new JSONArray.
            editor.putString(SUB_ACCOUNTS, arr.toString());
            editor.commit();
            
            this.accounts = new ItvList<UserAccountObject>().parseFromJSONArray(arr, UserAccountObject.class);

            // getCurrentAccount returns null when the session's account id is not in the list, and
            // that null is passed on as the current account.
            SessionDataManager.getInstance().setCurrentAccount(this.getCurrentAccount(SessionDataManager.getInstance().getAccountId()));                
            
            // If primaryAccountId is missing, the JSONException sends control to the catch below
            // even though the array was already saved and parsed.
            this.setUnlockString(profileJSON.getString("primaryAccountId"));
            
		} catch (EdgeCommException e) {
			// Each failure swaps in a new empty list, so areAccountsAvailable returns false while
			// the saved preference string stays as it was.
			this.accounts = new ItvList<UserAccountObject>();
			ItvLog.e(TAG, "Problem retrieving accounts! " + e.getClass().getSimpleName());
		} catch (IOException e) {
			this.accounts = new ItvList<UserAccountObject>();
			ItvLog.e(TAG, "Problem retrieving accounts! " + e.getClass().getSimpleName());
		} catch (JSONException e) {
			this.accounts = new ItvList<UserAccountObject>();
			ItvLog.e(TAG, "Problem retrieving accounts! " + e.getClass().getSimpleName());
 		}
    }
    
    
	/**
	 * Returns this {@link UsersDataManager} class.
	 * 
	 * @return hashClass
	 */
    @Override
	public Class<? extends Singleton> hashClass() {
		return this.getClass();
	}


	/**
     * Saves master password of the primary account to {@link SessionDataManager}, if that account is known.
     * 
     * @param primaryAccountId
     */
    private void setUnlockString(String primaryAccountId) {
        // Uses the same id lookup as the current account; an unknown primary id leaves the
        // session's master password untouched.
        UserAccountObject primaryAccount = this.getCurrentAccount(primaryAccountId);
        if (primaryAccount != null) {
        	String masterPassword = null;
        	try {
        		// Servers at API level SERVER_60 or above use the account's PIN, older ones its
        		// password; if ItvEdgeManager is not instantiated the value stays null.
        		masterPassword = (ItvFusionApp.getInstance(ItvEdgeManager.class).getApiLevel() >= ItvEdgeManager.SERVER_60) ? primaryAccount.getPIN() : primaryAccount.getPassword();
        	} catch(InstantiationException e) {
        		ItvLog.e(TAG, e.toString());
        	}
        	// Null is stored as well when the API level could not be read.
        	SessionDataManager.getInstance().setMasterPassword(masterPassword);
        }
    }
    

    
    /**
     * Returns saved list of {@link UserAccountObject}s.
     * 
     * @return list of accounts
     */
    public List<UserAccountObject> getAccounts() {
    	// Returns the held list itself, which is null when nothing was saved and no retrieval has
    	// run.
    	return accounts;
    }
    


    /**
     * Returns the {@link UserAccountObject} belonging to passed-in <code>accountId</code>.
     * 
     * @param accountId the account id to search for
     * @return the account or null if not found
     */
    public UserAccountObject getCurrentAccount(String accountId) {
        if (accounts != null && accounts.size() > 0) {
            Iterator<UserAccountObject> iterator = accounts.iterator();
            while (iterator.hasNext()) {
                UserAccountObject acc = iterator.next();
                // The first matching id wins; a null accountId matches nothing, because
                // equals(null) is false.
                if (acc.getAccountId().equals(accountId)) {
                    return acc;
                }
            }
        }
        return null;
    }
    
    /**
     * Returns true if {@link #accounts} is filled.
     * 
     * @return true if {@link #accounts} is filled
     */
    public boolean areAccountsAvailable() {
        boolean result = false;
        if (accounts != null) {
               // Locks on the list object itself; a refresh assigns a new list rather than
               // changing this one.
               synchronized (accounts) {
                   result = !accounts.isEmpty();
               }
           }
           return result;
    }
    
    /**
     * Initializes a new {@link UsersDataManager} singleton object.
     * 
     * @param c passed to constructor
     * @throws JSONException
     */
    public static void instantiate(Context c) throws JSONException {
		// Each call registers a new instance; a JSONException from the constructor propagates and
		// nothing is registered.
		ItvFusionApp.onSingletonInstantiated(new UsersDataManager(c));
	}

    
    @Override
	public void cleanup() {
	}
}
