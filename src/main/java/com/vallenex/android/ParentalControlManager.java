/*
 * Built once per login by instantiate and then found through ItvFusionApp;
 * ItvCommonObject.isRestricted asks it through getPermissions. Rating settings are fixed at
 * construction. The locked and disabled flags change only through lock, unlock and disable, under
 * the instance lock. Each decision carries an expiry time.
 */
package com.vallenex.android;

import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.ParentalyRestricted;
import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.interfaces.TvProgram;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Decides whether content may be shown, from the account's parental data in the follow-up:
 * {"allowedRatings":["G","PG",…], "notRatedAllowed":bool}. While locked, content marked as
 * restricted, content rated outside allowedRatings (every rating passes when the list is absent)
 * and, unless notRatedAllowed (default true), unrated content are refused. Unlocking takes the
 * session's master password; a disabled manager allows everything.
 */
public class ParentalControlManager implements Singleton {

	/**
	 * The parental rating of one asset.
	 */
	public static class AssetParentalData {
		private final String rating;

		public AssetParentalData(String rating) {
			this.rating = rating;
		}

		public String getRating() {
			return rating;
		}
	}

	/**
	 * A decision, valid until the expire time (epoch ms; -1 when it does not expire).
	 */
	public static class Response {
		private final boolean allowed;
		private final long expireTime;

		private Response(boolean allowed, long expireTime) {
			this.allowed = allowed;
			this.expireTime = expireTime;
		}

		public boolean isAllowed() {
			return allowed;
		}

		public long getExpireTime() {
			return expireTime;
		}
	}

	/**
	 * Null when there is no allowedRatings list, and then every rating passes. Otherwise a rating
	 * must match an entry exactly, including case.
	 */
	private final Set<String> allowedRatings;
	private final boolean notRatedAllowed;
	/**
	 * Starts locked. Only a correct unlock clears it, and lock sets it again.
	 */
	private boolean locked = true;
	private boolean disabled;

	private ParentalControlManager(boolean isDefault, JSONObject parentalData) {
		JSONArray ratings = parentalData == null ? null : parentalData.optJSONArray("allowedRatings");
		if (ratings != null) {
			allowedRatings = new HashSet<String>();
			for (int i = 0; i < ratings.length(); i++) {
				allowedRatings.add(ratings.optString(i));
			}
		} else {
			allowedRatings = null;
		}
		// With no parental data, or no notRatedAllowed key, unrated content is allowed.
		notRatedAllowed = parentalData == null || parentalData.optBoolean("notRatedAllowed", true);
		// A manager built with isDefault false starts disabled, and no method here enables it
		// again.
		disabled = !isDefault;
	}

	/**
	 * Registers a new manager for the logged-in account, locked.
	 *
	 * @param isDefault whether parental control is on for the account
	 */
	public static void instantiate(boolean isDefault, JSONObject parentalData, ItvFusionApp app) {
		// The new manager replaces any registered one and starts locked, so a fresh login loses
		// any earlier unlock.
		ItvFusionApp.onSingletonInstantiated(new ParentalControlManager(isDefault, parentalData));
	}

	/**
	 * @param content the content, or null for unrated content (e.g. a channel with no program)
	 * @return the decision; a program's decision expires at its end, if that is still ahead
	 */
	public Response getPermissions(ParentalyRestricted content) {
		// Worked out before the lock check. A program ending at 5000 ms, asked about at 4000 ms,
		// gets 5000; a program already over, or content that is not a program, gets -1.
		long expireTime = content instanceof TvProgram && ((TvProgram) content).getEndDateTime() > System.currentTimeMillis() ? ((TvProgram) content).getEndDateTime() : -1;
		if (!isLocked()) {
			// Unlocked or disabled managers allow everything with no expiry, even for a program
			// that is running.
			return new Response(true, -1);
		}
		// The server's restricted mark refuses content before its rating is looked at.
		if (content instanceof CommonInfo && ((CommonInfo) content).isMarkedAsRestricted()) {
			return new Response(false, expireTime);
		}
		AssetParentalData data = content == null ? null : content.getRatingData();
		// A null, missing or empty rating counts as unrated.
		if (data == null || data.getRating() == null || data.getRating().isEmpty()) {
			return new Response(notRatedAllowed, expireTime);
		}
		// With allowedRatings {G, PG}, rating PG is allowed and R is refused.
		return new Response(allowedRatings == null || allowedRatings.contains(data.getRating()), expireTime);
	}

	public synchronized void lock() {
		locked = true;
	}

	/**
	 * @return whether the password is the session's master password; only then is it unlocked
	 */
	public synchronized boolean unlock(String password) {
		String masterPassword = SessionDataManager.getInstance().getMasterPassword();
		// A null master password refuses every password, and a null password never matches.
		if (masterPassword == null || !masterPassword.equals(password)) {
			return false;
		}
		locked = false;
		return true;
	}

	public synchronized boolean isLocked() {
		// A disabled manager reports unlocked whatever locked holds, so lock() has no effect after
		// disable().
		return locked && !disabled;
	}

	public synchronized void disable() {
		disabled = true;
	}

	public synchronized boolean isDisabled() {
		return disabled;
	}

	public boolean isNotRatedAllowed() {
		return notRatedAllowed;
	}

	@Override
	public Class<? extends Singleton> hashClass() {
		return getClass();
	}

	@Override
	public void cleanup() {
	}
}
