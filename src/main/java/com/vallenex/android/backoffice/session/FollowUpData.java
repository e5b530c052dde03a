/*
 * Turns a server follow up response into the session's settings: device identifiers, localization
 * with a ready-made currency formatter, account and parental data, theme, remote scheduler,
 * analytics, multiscreen, tracking, recommendations and reverse EPG span. The constructor reads
 * each section from the inner followUp object and falls back to the defaults in each else branch
 * when a section is missing. When the servicePackages node is an object, it also replaces the
 * ServicePackage singleton, and this must happen before the reverse EPG check, which reads that
 * singleton. The session manager changes currentAccount, masterPassword, mscsData and the reverse
 * EPG values after construction.
 */
package com.vallenex.android.backoffice.session;

import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.utils.ItvLog;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import org.json.JSONObject;

class FollowUpData {
	
	private final static String TAG = FollowUpData.class.getSimpleName();
	
	// session state set after the follow up
	UserAccountObject currentAccount;
	String masterPassword;
	JSONObject mscsData;
	
	// followUp.device
	final String customerId;
	final String deviceId;
	final String ipAddress;
	final String uuid;
	final String macAddress;
	final String clientCasId;
	
	// followUp.localization
	final String currency;
	final String decimalStyle;
	final boolean currencyPrefixed;
	/**
	 * Built in the constructor with grouping off: with style "999.999,99", 1234.5 formats as
	 * "1234,50".
	 */
	final DecimalFormat currencyFormatter;
	
	// followUp.userData
	final String accountId;
	final boolean hasVod;
	final JSONObject parentalData;
	final boolean parentalControlDefault;
	final String regionId;
	final String pin;
	final boolean requiresPin;
	
	// followUp.theme
	final String brandingUri;
	final String brandingVersion;
	
	// followUp.mobileRs
	final JSONObject remoteScheduler;
	final boolean hasRS;
	
	// followUp.analytics
	final JSONObject analyticsSystem;
	
	// followUp.multiscreenData.multiscreenFlag
	final boolean hasMSCS;
	
	JSONObject promoContent;
	String promoUri;
	
	final JSONObject servicePackages;
	final JSONObject trackingData;
	final JSONObject recoData;
	
	final String serverVersion;
	
	/**
	 * Not final because setReverseEpgDays replaces both values later; the millis value is always
	 * the day count times 86,400,000.
	 */
	int reverseEpgDays;
	long reverseEpgMillis;

	/**
	 * Precondition: jsonFollowUp holds a followUp object, since every section is read from it
	 * without a null check; keys missing inside a section get the org.json opt defaults or the
	 * explicit fallbacks given here.
	 */
	protected FollowUpData(JSONObject jsonFollowUp, ServicePackage.Feature... hardcodedFeatures) {
		
		if (jsonFollowUp.optJSONObject("followUp").has("device")) {
			JSONObject jsonDevice = jsonFollowUp.optJSONObject("followUp").optJSONObject("device");
			customerId = jsonDevice.optString("customerId");
			deviceId   = jsonDevice.optString("deviceId");
			ipAddress  = jsonDevice.optString("IPAddress");
			uuid       = jsonDevice.optString("uuid");
			macAddress = jsonDevice.optString("MACAddress");
			clientCasId = jsonDevice.optString("clientCasId");
		} else {
			customerId = deviceId = ipAddress = uuid = macAddress = clientCasId = null;
		}
		
		// Used when localization is absent or its style is rejected: a '.' separator and two
		// fraction digits.
		String chDecimalSeparator = ".";
		int fractionDigits = 2;
		if (jsonFollowUp.optJSONObject("followUp").has("localization")) {
			final JSONObject jsonLocalization = jsonFollowUp.optJSONObject("followUp").optJSONObject("localization");
			currency = jsonLocalization.optString("currencyCharCode");
			decimalStyle = jsonLocalization.optString("decimalStyle");
			currencyPrefixed = jsonLocalization.optBoolean("currencyPrefixed");
			
			if (validateDecimalStyle(decimalStyle)) {
				// Removing the 9s leaves only separators, and the last one is taken as decimal:
				// "999.999,99" leaves ".,", so ',' is chosen and fractionDigits = 10 - 7 - 1 = 2.
				String s = decimalStyle.replaceAll("9", "");
				final char decimalSeparator = s.length() > 0 ? s.charAt(s.length() - 1) : '\0';
				if (decimalSeparator != '\0') {
					chDecimalSeparator = String.valueOf(decimalSeparator);
					fractionDigits = decimalStyle.length() - decimalStyle.lastIndexOf(decimalSeparator) - 1;
				}
			}
		} else {
			currency = decimalStyle = "";
			currencyPrefixed = false;			
		}

		// the pattern always uses '.'; the actual separator is applied through the symbols
		StringBuilder sbPattern = new StringBuilder();
		sbPattern.append("######");
		// Zero fraction digits give the integer-only pattern "######"; for example, style
		// "999999," puts ',' at index 6, giving 7 - 6 - 1 = 0.
		if (fractionDigits > 0) {
			sbPattern.append(".");
			for (int i = 0; i < fractionDigits; i++) {
				sbPattern.append("0");
			}
		}
		
		currencyFormatter = new DecimalFormat(sbPattern.toString());
		// The symbols start from the default locale and only the decimal separator is swapped in;
		// grouping is disabled below, so the locale's grouping separator never shows.
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator(chDecimalSeparator.charAt(0));
		currencyFormatter.setDecimalFormatSymbols(symbols);
		currencyFormatter.setGroupingUsed(false);
		
		if (jsonFollowUp.optJSONObject("followUp").has("userData")) {
			JSONObject jsonAccount = jsonFollowUp.optJSONObject("followUp").optJSONObject("userData");
			accountId = jsonAccount.optString("accountId");
			hasVod = jsonAccount.optBoolean("hasVOD");
			parentalData = jsonAccount.optJSONObject("parentalData");
			// Inside userData, a missing parentalControlDefault or requiresPin counts as true, but
			// when userData itself is absent both become false.
			parentalControlDefault = jsonAccount.optBoolean("parentalControlDefault", true);
			// A missing localizationId gives "default", whereas a missing userData node leaves
			// regionId null.
			regionId = jsonAccount.optString("localizationId", "default");
			pin  = jsonAccount.optString("pin", null);
			requiresPin = jsonAccount.optBoolean("requiresPin", true);
		} else {
			accountId = null;
			hasVod = false;
			regionId = null;
			parentalData = null;
			parentalControlDefault = false;
			pin = null;
			requiresPin = false;
		}
		
		if (jsonFollowUp.optJSONObject("followUp").has("theme")) {
			final JSONObject jsonTheme = jsonFollowUp.optJSONObject("followUp").optJSONObject("theme");
			brandingUri = jsonTheme.optString("themeURI", null);
			brandingVersion = jsonTheme.optString("themeVersion", null);
		} else {
			brandingUri = brandingVersion = null;
		}
		
		if (jsonFollowUp.optJSONObject("followUp").has("mobileRs")) {
			remoteScheduler = jsonFollowUp.optJSONObject("followUp").optJSONObject("mobileRs");
			// The scheduler counts as present only with a non-empty endPoint and userName;
			// remoteScheduler is null when mobileRs is not an object.
			hasRS = remoteScheduler != null && 
					!remoteScheduler.optString("endPoint", "").equals("") &&
					!remoteScheduler.optString("userName").equals("");
		} else {
			remoteScheduler = null;
			hasRS = false;
		}
		
		if (jsonFollowUp.optJSONObject("followUp").has("analytics")) {
			analyticsSystem = jsonFollowUp.optJSONObject("followUp").optJSONObject("analytics");
		} else {
			analyticsSystem = null;
		}
		
		if (jsonFollowUp.optJSONObject("followUp").has("multiscreenData")) {
			hasMSCS = jsonFollowUp.optJSONObject("followUp").optJSONObject("multiscreenData").optBoolean("multiscreenFlag");
		} else {
			hasMSCS = false;
		}
		
		if (jsonFollowUp.optJSONObject("followUp").has("servicePackages")) {
			servicePackages = jsonFollowUp.optJSONObject("followUp").optJSONObject("servicePackages");
			// optJSONObject yields null when the node is not an object, so the key can exist while
			// no ServicePackage is created.
			if (hasServicePackages()) {
				// Replaces the process-wide ServicePackage; a non-null hardcodedFeatures array
				// becomes its current feature set in place of the active package's features.
				ServicePackage.instantiate(servicePackages, hardcodedFeatures);
			}
		} else {
			servicePackages = null;
		}
		
		if (jsonFollowUp.optJSONObject("followUp").has("deviceRecordData")) {
			trackingData = jsonFollowUp.optJSONObject("followUp").optJSONObject("deviceRecordData");
		} else {
			trackingData = null;
		}
		
		if (jsonFollowUp.optJSONObject("followUp").has("recommendations")) {
			recoData = jsonFollowUp.optJSONObject("followUp").optJSONObject("recommendations");
		} else {
			recoData = null;
		}
		
		// This must follow the servicePackages block, because the feature test reads the singleton
		// created there; if this follow up had no package, an earlier instance, if any, is
		// consulted.
		if (hasReverseEpgFeature() && jsonFollowUp.optJSONObject("followUp").has("reverseEpg")) {
			reverseEpgDays = jsonFollowUp.optJSONObject("followUp").optInt("reverseEpg");
			// The long cast keeps large spans from overflowing int: 25 days is 2,160,000,000 ms,
			// above Integer.MAX_VALUE; 7 days gives 604,800,000.
			reverseEpgMillis = (long) reverseEpgDays * 24L * 60L * 60L * 1000L;
		} else {
			reverseEpgDays = 0;
			reverseEpgMillis = 0;
		}
		
		serverVersion = jsonFollowUp.optJSONObject("followUp").optString("serverversion");
		
		ItvLog.d(TAG, jsonFollowUp.toString());
	}
	
	/**
	 * Styles of five characters or fewer are rejected, which keeps the defaults.
	 */
	private boolean validateDecimalStyle(final String decimalStyle) {
		if (decimalStyle.length() <= 5) {
			return false;
		}
		
		return (decimalStyle.replaceAll("9", "")).replaceAll(".", "").replaceAll(",", "").length() == 0;
	}
	
	/**
	 * Applies the day count whether or not the package has REVERSE_EPG.
	 */
	final void setReverseEpgDays(int days) {
		reverseEpgDays = days;
		reverseEpgMillis = (long) reverseEpgDays * 24L * 60L * 60L * 1000L;
	}

	final boolean hasServicePackages() {
		return servicePackages != null;
	}
	
	/**
	 * Returns false when no package with a feature set exists; the InstantiationException from
	 * getInstance also becomes false.
	 */
	final boolean hasReverseEpgFeature() {
		boolean value = false;
		try {
			value = ServicePackage.isInstantiated() &&
					ServicePackage.getInstance().has(ServicePackage.Feature.REVERSE_EPG);
		} catch (InstantiationException e) { }
		return value;
	}
	
}
