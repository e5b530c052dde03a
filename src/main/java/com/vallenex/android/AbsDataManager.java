/*
 * Gives every content manager one shared static activity and a static entry point, get(String),
 * which fetches a URI's JSON through ItvEdgeManager, reads its contentType and hands the JSON to
 * that type's default manager, whose parse builds the object. Subclasses supply the per-kind get,
 * parse and putThumbnail. setMinervaActivity must be called before getMinervaActivity is used, and
 * setting null makes later calls throw.
 */
package com.vallenex.android;

import android.widget.ImageView;

import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.throwables.EdgeCommException;

import org.json.JSONObject;

/**
 * Base of the content managers: each one fetches, parses and caches one kind of content and
 * tells the current activity of changes.
 */
public abstract class AbsDataManager extends MultithreadedExecutor {

	/**
	 * Static, so all managers share one activity and the last setMinervaActivity call wins.
	 */
	private static MinervaActivity mActivity;

	/**
	 * The activity told of data changes; null when none is showing.
	 */
	public static void setMinervaActivity(MinervaActivity activity) {
		mActivity = activity;
	}

	/**
	 * @throws IllegalStateException when no activity is set
	 */
	protected MinervaActivity getMinervaActivity() {
		// Read once into a local, so the null check and the return see the same value even if
		// another thread changes the field between them.
		MinervaActivity activity = mActivity;
		if (activity == null) {
			throw new IllegalStateException("no activity set");
		}
		return activity;
	}

	/**
	 * Fetches the object at the uri and has the manager of its content type parse it.
	 *
	 * @throws InstantiationException when the edge manager, or a manager for the type, is missing
	 */
	public static CommonInfo get(String uri) throws EdgeCommException, InstantiationException {
		JSONObject json = ItvFusionApp.getInstance(ItvEdgeManager.class).parseUri(uri);
		// A JSON without contentType is handled as GENERIC.
		ItvObjectType type = ItvObjectType.valueOfOpt(json.optString("contentType", ItvObjectType.GENERIC.name()));
		AbsDataManager manager = type.getDefaultDataManager();
		if (manager == null) {
			throw new InstantiationException("no data manager for " + type);
		}
		return manager.parse(json);
	}

	/**
	 * The full details of the given object.
	 */
	public abstract <T extends CommonInfo> T get(CommonInfo object) throws EdgeCommException, InstantiationException;

	/**
	 * Builds the object of this manager's kind that the JSON describes.
	 */
	public abstract <T extends ItvCommonObject> T parse(JSONObject object) throws EdgeCommException, InstantiationException;

	/**
	 * Loads the object's thumbnail at the given size into the view.
	 */
	public abstract void putThumbnail(CommonInfo object, int width, int height, ImageView view) throws InstantiationException;
}
