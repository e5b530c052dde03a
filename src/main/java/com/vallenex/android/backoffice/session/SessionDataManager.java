/*
 * Keeps the client session as one process-wide instance: newInstance builds it around an
 * ItvEdgeManager for the given server and registers it with ItvFusionApp, login goes through that
 * manager, and onFollowCompleted stores the follow up response as a FollowUpData. Most getters
 * read that FollowUpData, so they need onFollowCompleted to have run, which isInitialized reports.
 * Feature checks combine follow-up flags with the ServicePackage singleton; some default to true
 * and others to false when no package is loaded. Hardcoded features and a reverse EPG override are
 * stored here and take effect only at the next follow up.
 */
package com.vallenex.android.backoffice.session;

import android.app.Application;
import android.content.Context;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvRootObject;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.session.ServicePackage.Feature;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * <p>Provides access to customer and account information as it appears in the
 * follow up response of the server.</p>
 *
 */
public class SessionDataManager implements Singleton {

    public static enum UsernameType {
        ACCOUNT_ID("accountid"), CUSTOMER_ID("customerid"), RS_ID("rsid"), UNDEFINED("undefined");

        public final String value;

        private UsernameType(final String value) {
            this.value = value;
        }

    }

    private final static String TAG = SessionDataManager.class.getSimpleName();

    public static final int DEFAULT_HTTP_PORT = 7780;
    public static final int DEFAULT_HTTPS_PORT = 4446;

    private static SessionDataManager mInstance;

    /**
     * Returns null until newInstance has been called.
     */
    public static SessionDataManager getInstance() {
        return mInstance;
    }

    /**
     * Each call replaces the previous instance, together with its edge manager and session data.
     */
    public static SessionDataManager newInstance(Application application, final String address, final String port,
            final boolean https, final int certificateRes) {
        mInstance = new SessionDataManager(application, address, port, https, certificateRes);
        ItvFusionApp.onSingletonInstantiated(mInstance);
        return mInstance;
    }

    private List<ItvRootObject> rootList;

    private ItvEdgeManager mEdgeManager;

    private FollowUpData followUp;

    /**
     * Stays null unless setFeatures is called; it is passed to every new FollowUpData.
     */
    private ServicePackage.Feature[] hardcodedFeatures = null;
    /**
     * -1 means no override; 0 or more replaces the follow up's reverse EPG days at the next
     * onFollowCompleted.
     */
    private int reverseEpgDays = -1;

    protected SessionDataManager(Context context, final String address, final String port,
            final boolean https, final int certificateRes) {
        mEdgeManager = new ItvEdgeManager(context, address, port, https, null, certificateRes);
    }

    public boolean login(String username, String password, UsernameType type, DeviceFollowData deviceFollowData)
            throws IOException, EdgeCommException {
        return mEdgeManager.doLogin(username, password, type, deviceFollowData);
    }

    /**
     * setFeatures and setReverseEpgDays must be called before this to affect the new session data.
     */
    public void onFollowCompleted(final JSONObject followData) {
        // Hardcoded features reach ServicePackage only when this response carries a
        // servicePackages object.
        followUp = new FollowUpData(followData, hardcodedFeatures);
        if (reverseEpgDays >= 0) {
            followUp.setReverseEpgDays(reverseEpgDays);
        }

        // Starts an empty registry, which drops root objects registered in the previous session.
        rootList = new ArrayList<ItvRootObject>();
    }

    /**
     * Needs onFollowCompleted to have created the list first; registering the same instance twice
     * is ignored.
     */
    public void onDataManagerInstantiated(final ItvRootObject instance) {
        if (rootList.contains(instance)) {
            return;
        }
        rootList.add(instance);
    }

    /**
     * Returns the first registered root of that type, or null if none matches.
     */
    public ItvRootObject getRootObject(ItvObjectType objectType) {
        for (ItvRootObject root : rootList) {
            if (root.getType() == objectType) {
                return root;
            }
        }

        return null;
    }

    public boolean isInitialized() {
        return followUp != null;
    }

    /**
     * With a loaded package, both the REMOTE_SCHEDULER feature and a configured mobileRs endpoint
     * are needed; otherwise only the follow-up flag counts.
     */
    public boolean hasRS() {
        // if the service package is loaded, the feature must also be part of it
        if (ServicePackage.isInstantiated()) {
            try {
                return ServicePackage.getInstance().has(Feature.REMOTE_SCHEDULER) && followUp.hasRS;
            } catch (InstantiationException e) { }
        }
        
        return followUp.hasRS;
    }

    public boolean hasAnalytics() {
        return followUp.analyticsSystem != null;
    }

    public boolean hasPromo() {
        return followUp.promoContent != null;
    }

    public boolean hasMSCS() {
        return followUp.hasMSCS;
    }

    /**
     * Defaults to true when no package is loaded, unlike hasRecommendations or hasPlayback.
     */
    public boolean hasMultiScreen() {
        boolean hasMse = true;
        if (ServicePackage.isInstantiated()) {
            try {
                hasMse = ServicePackage.getInstance().has(Feature.MSE);
            } catch (InstantiationException e) { }
        }
        return hasMse;
    }

    public boolean hasDeviceTracking() {
        return followUp.trackingData != null;
    }

    /**
     * False without a loaded package, even when recommendation data was sent.
     */
    public boolean hasRecommendations() {
        try {
            return followUp.recoData != null &&
                    ServicePackage.isInstantiated() &&
                    ServicePackage.getInstance().has(Feature.RECOMMENDATIONS);
        } catch (InstantiationException e) {
            return false;
        }
    }

    public boolean hasLiveTv() {
        boolean hasEpg = true; // always return true if not instantiated
        if (ServicePackage.isInstantiated()) {
            try {
                hasEpg = ServicePackage.getInstance().has(Feature.EPG);
            } catch (InstantiationException e) {
                hasEpg = false;
            }
        }
        return hasEpg;
    }

    /**
     * With a package, both the VOD feature and the account's hasVOD flag are needed; without one,
     * only the flag counts.
     */
    public boolean hasVod() {
        if (ServicePackage.isInstantiated()) {
            try {
                return ServicePackage.getInstance().has(Feature.VOD) && followUp.hasVod;
            } catch (InstantiationException e) {
                return false;
            }
        }
        return followUp.hasVod;
    }

    public boolean isDefaultParentalControl() {
        return followUp.parentalControlDefault;
    }

    public boolean hasPlayback() {
        try {
            return ServicePackage.isInstantiated() &&
                    ServicePackage.getInstance().has(Feature.PLAYBACK);
        } catch (InstantiationException e) {
            ItvLog.w(TAG, e.toString());
        }
        return false;
    }

    /**
     * If the service package has any feature -- which implies features present
     * in the follow up response
     * @return whether the user is eligible for {@link Feature#REMOTE_SCHEDULER},
     *         {@link Feature#EPG} and/or {@link Feature#VOD}
     */
    public boolean hasAnyFeature() {
        // Without a loaded package this is always true, because hasLiveTv then returns true.
        return hasVod() || hasLiveTv() || hasRS();
    }

    public String getMasterPin() {
        return followUp.pin;
    }

    public String getMacAddress() {
        return followUp.macAddress;
    }


    /**
     * Checks if reverse EPG is available through the service package and on the backend
     *
     */
    public final boolean hasReverseEpg() {
        boolean value = false;
        try {
            // Here getInstance is called without isInstantiated, so a missing singleton ends in
            // the catch and yields false; a forced day count of 0 also yields false.
            value = ServicePackage.getInstance().has(Feature.REVERSE_EPG) &&
                    followUp.reverseEpgDays > 0;
        } catch (InstantiationException e) { }

        return value;
    }

    /**
     * @return true if Restart TV is enabled on the service package, false otherwise
     */
    public boolean hasRestartTv() {
        try {
            return ServicePackage.isInstantiated() &&
                    ServicePackage.getInstance().has(Feature.RESTART_TV);
        } catch (InstantiationException e) { }
        return false;
    }

	
	/**
	 * @return true if Catch up TV is enabled on the service package, false otherwise
	 */
	public boolean hasCatchupTV() {
		try {
			return ServicePackage.isInstantiated() &&
					ServicePackage.getInstance().has(Feature.CATCHUP_TV);
		} catch (InstantiationException e) { }
		return false;
	}

    /**
     * The time span, in milliseconds, for which reverse EPG is available
     */
    public long getReverseEpgMillis() {
        // Not gated by hasReverseEpg, so an override from setReverseEpgDays shows here even when
        // getReverseEpgDays returns 0.
        return followUp.reverseEpgMillis;
    }

    /**
     * The number of days for which reverse EPG is available
     */
    public int getReverseEpgDays() {
        return hasReverseEpg() ? followUp.reverseEpgDays : 0;
    }

    /*
     * 
     * FOLLOW UP INFO GETTERS
     * 
     */

    /**
     * Obtain the currency of the <b>currently selected account</b>
     * @return the currency of the account
     */
    public String getCurrency() {
        return followUp.currency;
    }

    public String getDeviceId() {
        return followUp.deviceId;
    }

    public String getCustomerId() {
        return followUp.customerId;
    }

    /**
     * ID of the currently logged account
     */
    public String getAccountId() {
        return followUp.accountId;
    }

    /**
     * Sets the current account container object and disables parental control
     * if it is off by default
     * @param currentAccount the selected account
     */
    public void setCurrentAccount(final UserAccountObject currentAccount) {
        followUp.currentAccount = currentAccount;
        // Runs after the account is stored; parentalControlDefault is also false when the follow
        // up had no userData, so parental control is then disabled too.
        if (!followUp.parentalControlDefault) {
            // currentAccount must be non-null on this path because its name is logged.
            ItvLog.i(TAG, "parental control is disabled for " + currentAccount.getName());
            try {
                ItvFusionApp.getInstance(ParentalControlManager.class).disable(); 
            } catch (InstantiationException e) {
                ItvLog.e(TAG, e.toString());
            }
        }
    }

    public UserAccountObject getCurrentAccount() {
        return followUp.currentAccount;
    }

    public void setMasterPassword(String masterPassword) {
        followUp.masterPassword = masterPassword;
    }

    public String getMasterPassword() {
        return followUp.masterPassword;
    }

    public String getBrandingUri() {
        return followUp.brandingUri;
    }

    /**
     * Returns "default" when userData lacks localizationId, and null when there was no userData.
     */
    public String getResgionId() {
        return followUp.regionId;
    }

    public String getBrandingVersion() {
        return followUp.brandingVersion;
    }

    /* MSCS */
    public void setMscsData(final JSONObject mscsData) {
        followUp.mscsData = mscsData;
    }

    public JSONObject getMscsData() {
        return followUp.mscsData;
    }

    public JSONObject getParentalData() {
        return followUp.parentalData;
    }

    public String getServerVersion() {
        return followUp.serverVersion;
    }

    /* PROMO */
    public String getPromoUri() {
        return followUp.promoUri;
    }

    public boolean isPinRequired() {
        return followUp.requiresPin;
    }

    public JSONObject getRemoteSchedulerData() {
        return followUp.remoteScheduler;
    }

    public JSONObject getRecommendationsData() {
        return followUp.recoData;
    }

    public JSONObject getTrackingData() {
        return followUp.trackingData;
    }

    public JSONObject getAnalyticsData() {
        return followUp.analyticsSystem;
    }

    public String getClientCasId() {
        return followUp.clientCasId;
    }

    public DecimalFormat getCurrencyFormatter() {
        return followUp.currencyFormatter;
    }

    public boolean isCurrencyPrefixed() {
        return followUp.currencyPrefixed;
    }

    public boolean hasSoftRemote() {
        if (ServicePackage.isInstantiated()) {
            try {
                return ServicePackage.getInstance().has(Feature.SOFT_REMOTE);
            } catch (InstantiationException e) {}
        }
        return false;
    }

    /**
     * Removes a feature from the current service package; enabling a feature
     * is not supported
     * @param feature the feature to change
     * @param enabled false to remove the feature
     * @return whether the feature was removed
     */
    public boolean requestFeature(Feature feature, boolean enabled) {
        try {
            // Enabling is a no-op returning false; a removal lasts until a later follow up with
            // service packages rebuilds the singleton.
            if (ServicePackage.isInstantiated() && !enabled) {
                return ServicePackage.getInstance().remove(feature);
            }
        } catch (InstantiationException e) {}
        return false;
    }

    /**
     * Stored only; applied as the package's current features at the next onFollowCompleted.
     */
    public void setFeatures(Feature... features) {
        hardcodedFeatures = features;
    }

    /**
     * A negative value turns the override off from the next follow up on.
     */
    public void setReverseEpgDays(final int noDays) {
        reverseEpgDays = noDays;
    }

    @Override
    public void cleanup() {}

    @Override
    public Class<? extends Singleton> hashClass() {
        // Returns the runtime class, so a subclass instance reports the subclass.
        return getClass();
    }
}
