package com.vallenex.android.backoffice.session;

import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A class wrapping the presence of the <code>servicePackages</code> node on the parsed follow up
 * response. 
 *
 */
public class ServicePackage {
	
	private static final String TAG = ServicePackage.class.getSimpleName();
	
	/**
	 * setFeatures stores its list under this key, so the key shows up in getServicePackages. A
	 * server package with the same name is overwritten.
	 */
	private static final String HADRCODED_FEATURE_SET = "_hardcoded_feature_set";
	
	/**
	 * Enum containing the feature types
	 *
	 */
	@SuppressWarnings("javadoc")
	public static enum Feature {
		/**
		 * Each key must match the feature name sent by the server exactly, because getByKey
		 * compares with equals.
		 */
		EPG("EPG"),
		VOD("VOD Catalog"),
		REMOTE_SCHEDULER("Remote Scheduling Mobile"),
		PLAYBACK("Video playback"),
		MSE("Multiscreen Experience"),
		SOFT_REMOTE("Soft Remote Control"),
		RECOMMENDATIONS("Recommendations"),
		CATCHUP_TV("Mobile CatchUp TV"),
		RESTART_TV("Mobile Restart TV"),
		REVERSE_EPG("Mobile Reverse EPG");
		
		private String mKey;
		
		Feature(final String key) {
			mKey = key;
		}
		
		/**
		 * @return the key
		 */
		public String getKey() {
			return mKey;
		}
		
		/**
		 * Retrieves a Feature instance by key
		 * @param key A feature key obtained from the follow up response
		 * @return The matching feature if exists, null otherwise
		 */
		public static Feature getByKey(final String key) {
			// Linear, case-sensitive match. A null or unknown key returns null.
			for (Feature feature: Feature.values()) {
				if (feature.getKey().equals(key)) {
					return feature;
				}
			}
			return null;
		}
		
	}
	
	/**
	 * A list of features; two lists are equal when their features' hash codes sum up equally
	 */
	public class FeatureList extends ArrayList<Feature> {
	
		private static final long serialVersionUID = 1L;

		@Override
		public boolean equals(Object o) {
			if (o == null || !(o instanceof FeatureList)) {
				return false;
			}
			
			// Order is ignored, so [EPG, VOD] equals [VOD, EPG].
			return hashCode() == o.hashCode();
		}
	
		@Override
		public int hashCode() {
		
			int hc = 0;
			for (Feature feature: this) {
				hc += feature.hashCode();
			}
			
			return hc;
		}
	
	}
	
	private HashMap<String, FeatureList>     mAvailableFeatureSets = new HashMap<String, FeatureList>();
	private FeatureList                      mCurrentFeatureSet;
	private String                           mActivePackageName;
	 
	/**
	 * Replaces any earlier instance. A non-null hardcodedFeatures replaces the server's active
	 * set; an empty array leaves no features at all.
	 */
	public static void instantiate(final JSONObject json,
								   Feature... hardcodedFeatures) {
		mInstance = new ServicePackage(json);
		if (hardcodedFeatures != null) {
			mInstance.setFeatures(hardcodedFeatures);
		}
	}
	
	public static boolean isInstantiated() {
		// The constructor and setFeatures never leave mCurrentFeatureSet null, so this is true
		// once instantiate has run.
		return mInstance != null && mInstance.mCurrentFeatureSet != null; 
	}
	
	private static ServicePackage mInstance;
	/**
	 * Throws a checked exception instead of returning null, and callers catch it.
	 */
	static ServicePackage getInstance()
			throws InstantiationException {
		
		if (mInstance == null) {
			throw new InstantiationException(ServicePackage.class.getSimpleName() + " is not instantiated");
		}
		
		return mInstance;
	}
	
	/**
	 * Parses the available packages and selects the active one
	 * @param json the <code>servicePackages</code> node
	 */
	protected ServicePackage(JSONObject json) {
		
		JSONObject jsonPackages = json.optJSONObject("packages");
		if (jsonPackages != null) {
			// "package" may be either an array or a single object
			JSONArray jsonPackage = jsonPackages.optJSONArray("package");
			if (jsonPackage == null) {
				final JSONObject p =  jsonPackages.optJSONObject("package");
				if (p != null) {
					jsonPackage = new JSONArray();
					jsonPackage.put(p);
				}
			}
			
			if (jsonPackage != null) {
				final int len = jsonPackage.length();
				for (int i = 0; i < len; ++i) {
					JSONObject jsonPkg = jsonPackage.optJSONObject(i);
					if (jsonPkg != null) {
						// Packages without a name are skipped. A repeated name overwrites the
						// earlier package.
						final String packageName = jsonPkg.optString("name", null);
						if (packageName != null) {
							FeatureList featureSet = new FeatureList();
							
							JSONObject jsonFeatures = jsonPkg.optJSONObject("features");
							if (jsonFeatures != null) {
								JSONArray jsonFeature = jsonFeatures.optJSONArray("feature");
								// The "feature" node gets the same array-or-object handling as
								// "package".
								if (jsonFeature == null) {
									jsonFeature = new JSONArray();
									
									JSONObject feature = jsonFeatures.optJSONObject("feature");
									if (feature != null) {
										jsonFeature.put(feature);
									}
								}
								
								if (jsonFeature != null) {
									
									final int nf = jsonFeature.length();
									for (int j = 0; j < nf; ++j) {
										JSONObject jsonFt = jsonFeature.optJSONObject(j);
										if (jsonFt != null) {
											final String feature = jsonFt.optString("name");
											if (feature != null) {
												// Names not in Feature are logged and dropped.
												Feature server = Feature.getByKey(feature);
												if (server != null) {
													featureSet.add(server);
												} else {
													ItvLog.d(TAG, "Unknown feature " + feature);
												}
											}
										}
									}								
								}
							}
							
							mAvailableFeatureSets.put(packageName, featureSet);
						}
						
					}
				}
			}
		}
	
		mActivePackageName = json.optString("activePackage", null);
		// A missing or unknown activePackage leaves an empty set, so has() returns false for every
		// feature.
		mCurrentFeatureSet = mAvailableFeatureSets.get(mActivePackageName);
		
		if (mCurrentFeatureSet == null) {
			mCurrentFeatureSet = new FeatureList();
		}
		
		ItvLog.d(TAG, mCurrentFeatureSet.toString());
	}
	
	public boolean has(Feature feature) {
		return mCurrentFeatureSet.contains(feature);
	}
	
	/**
	 * This is a dangerous method in more than one way, so it's package private:
	 * 	1. If the user's SP doesn't contain a feature, it won't disappear that easily
	 *  2. Once it's removed, it's gone: a subsequent call to the edge to retrieve
	 *  the SP info (i.e. follow up) will recreate this instance of {@link ServicePackage}, 
	 *  thus reverting all features not contained in the server-provided package  
	 * @param feature The feature to remove
	 */
	boolean remove(Feature feature) {
		// ArrayList.remove drops only the first occurrence, so a feature listed twice by the
		// server stays present.
		return mCurrentFeatureSet.remove(feature);
	}
	
	public FeatureList getFeatures() {
		return mCurrentFeatureSet;
	}
	
	public Set<String> getServicePackages() {
		return mAvailableFeatureSets.keySet();
	}
	public FeatureList getPackage(String packageName) {
		return mAvailableFeatureSets.get(packageName);
	}

	/**
	 * Replaces the current feature set with a hardcoded one
	 * @param hardcodedFeatures the hardcoded features to set
	 */
	public FeatureList setFeatures(Feature... hardcodedFeatures) {
		// The list is also registered as a package, and it becomes current regardless of
		// activePackage.
		FeatureList features = new FeatureList();
		features.addAll(Arrays.asList(hardcodedFeatures));
		mAvailableFeatureSets.put(HADRCODED_FEATURE_SET, features);
		mCurrentFeatureSet = features;
		
		return mCurrentFeatureSet;
	}
	
	public void setReverseEpgDays(int noDays) { }
	
}
