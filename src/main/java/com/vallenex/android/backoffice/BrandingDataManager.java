/*
 * Builds the app's branding (logos, icons, a main-screen title, theme colors and per-VOD-category
 * styles) from a zip holding branding.json and image files. The versioned constructor picks a
 * source: the stored version key, a server MD5 check against the previously downloaded zip, a
 * fresh download, or the zip bundled in assets. It then unzips into the cache directory and calls
 * applyBranding. applyBranding parses the JSON, opens images through resolveBrandingFile, and
 * fills colors via initializeColors and category entries via initializeCategories, with every
 * color passing through decode. The brandingFound flag links these steps: instantiate registers
 * the instance as an app singleton only when it is true, and otherwise returns null.
 */
package com.vallenex.android.backoffice;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.MultithreadedExecutor;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Communicator;
import com.vallenex.android.interfaces.EdgeCommunicator;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.ZipUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton fetches and initializes branding. Can wipe cached data.
 */
public class BrandingDataManager extends MultithreadedExecutor {

	private static final String TAG = BrandingDataManager.class.getSimpleName();

	private static final String OPERATOR_LOGO_TAG = "operatorLogo";
	/**
	 * The image file names read from branding.json are static, so every instance shares them and
	 * they keep the last parsed value; applyBranding overwrites them only when the JSON parses.
	 */
	private static String OPERATOR_LOGO_FILE = null;
	private static final String MAIN_SCREEN_LOGO_TAG = "mainScreenLogo";
	private static String MAIN_SCREEN_LOGO_FILE = null;
	private static final String LOGIN_LOGO_TAG = "loginLogo";
	private static String LOGIN_LOGO_FILE = null;
	private static final String LIVE_TV_ICON_TAG = "liveTvIcon";
	private static String LIVE_TV_ICON_FILE = null;
	private static final String VOD_ICON_TAG = "vodIcon";
	private static String VOD_ICON_FILE = null;
	private static final String RECORDINGS_ICON_TAG = "recordingsIcon";
	private static String RECORDINGS_ICON_FILE = null;
	private static final String MAIN_SCREEN_TITLE_TAG = "mainScreenTitle";

	private static final String COLOR_LIST_TAG = "colorList";
	/**
	 * Name of the JSON file that applyBranding reads from the extracted branding directory; it
	 * holds the color list, the category list, the title and the image file names.
	 */
	private static final String COLOR_LIST_PATH = "branding.json";
	private static final String BACKGROUND_TAG = "background";
	private static final String TIMELINE_COLOR_TAG = "timelineColor";
	private static final String TIMELINE_MARKER_COLOR_TAG = "timelineMarkerColor";
	private static final String EPG_BACKGROUND_TAG = "epgBackground";
	private static final String EPG_SELECTED_BACKGROUND_TAG = "epgSelectedBackground";
	private static final String EPG_PROGRESS_BACKGROUND_TAG = "epgProgressBackground";
	private static final String EPG_PROGRESS_BAR_TAG = "epgProgressBar";
	private static final String EPG_GRID_COLOR_TAG = "epgGridColor";
	private static final String EPG_TEXT_COLOR_TAG = "epgTextColor";
	private static final String EPG_RUNNING_TEXT_COLOR_TAG = "epgRunningScheduleTextColor";
	private static final String CHANNEL_SELECTOR_COLOR_TAG = "playingChannelSelectionColor";
	private static final String UNPLAYABLE_TEXT_COLOR_TAG = "unplayableScheduleTextColor";
	private static final String UNPLAYABLE_TINT_COLOR_TAG = "unplayableTintColor";
	private static final String DEFAULT_PRIMARY_TEXT_COLOR_TAG = "primaryTextColor";
	private static final String DEFAULT_SECONDARY_TEXT_COLOR_TAG = "secondaryTextColor";
	private static final String SELECTED_TAB_TEXT_COLOR_TAG = "selectedTabTextColor";
	private static final String NONSELECTED_TAB_TEXT_COLOR_TAG = "nonselectedTabTextColor";

	private static final String CATEGORY_LIST_TAG = "categoryList";
	private static final String VOD_CATEGORY_CONTENT_ID_TAG = "categoryId";
	private static final String VOD_CATEGORY_BACKGROUND_TAG = "categoryBackground";
	private static final String VOD_CATEGORY_PRIMARY_TEXT_COLOR_TAG = "categoryPrimaryTextColor";
	private static final String VOD_CATEGORY_SECONDARY_TEXT_COLOR_TAG = "categorySecondaryTextColor";
	private static final String VOD_CATEGORY_ICON_TAG = "categoryIcon";
	/**
	 * Key in the package-named preferences under which the version key of the last downloaded zip
	 * is stored; the constructor compares the requested version against it.
	 */
	private static final String BRANDING_FILE_KEY = "BRANDING_FILE_KEY";
	/**
	 * The same name is used for the asset bundled with the app and for the zip written to the
	 * download and cache directories.
	 */
	private static final String BRANDING_FILE_NAME = "Android_Theme.zip";

	private Bitmap mLoginLogo = null;
	private Bitmap mOperatorLogo = null;
	private Bitmap mMainScreenLogo = null;
	private Bitmap mLiveTvIcon = null;
	private Bitmap mVodIcon = null;
	private Bitmap mRecordingsIcon = null;

	private String mMainScreenTitle = null;
	/**
	 * The raw color and category sections of branding.json are assigned only on a successful
	 * parse, so a failed parse keeps whatever an earlier applyBranding call set.
	 */
	private JSONObject mColorList = null;
	private JSONArray mCategoryList = null;

	/**
	 * Set by whichever source produced a usable zip; it gates unzipping and applyBranding, and in
	 * instantiate it decides whether the instance is registered at all.
	 */
	private boolean brandingFound;

	// Generic colors
	private int mEpgBackground = -1;
	/**
	 * A value of -1 means the color was not set by branding; getters return it unchanged, so
	 * callers compare against -1.
	 */
	private int mEpgSelectedBackground = -1;
	private int mEpgProgressBackground = -1;
	private int mEpgProgressBar = -1;
	private int mBackground = -1;
	private int mEpgTextColor = -1;
	private int mEpgRunningScheduleTextColor = -1;
	private int mEpgGridColor = -1;
	private int mChannelSelectorColor = -1;
	private int mTimelineColor = -1;
	private int mTimelineMarkerColor = -1;
	private int mUnplayableTextColor = -1;
	private int mTitleTextColor = -1;
	private int mContentTextColor = -1;
	private int mSelectedTabTextColor = -1;
	private int mNonselectedTabTextColor = -1;

	private int mUnplayableTintColor = -1;

	/**
	 * Per-category styles looked up by content id. The list starts with a default entry for id
	 * "-1" that has an opaque background and no icon or text colors; an entry from branding.json
	 * with the same id replaces it.
	 */
	private final ArrayList<VodCategoryBranding> mCategoryBrandingList;

	/**
	 * Builds an instance with no branding applied: all colors stay -1, all bitmaps stay null, and
	 * only the default category entry exists.
	 */
	protected BrandingDataManager() {
		mCategoryBrandingList = new ArrayList<VodCategoryBranding>();
		mCategoryBrandingList.add(new VodCategoryBranding("-1", 0xFF0664A6, null, -1, -1));
	}

	/**
	 * Ensures requested branding data is available to be applied.
	 */
	protected BrandingDataManager(Context context, final EdgeCommunicator communicator, String versionKey, String url) {
		ItvLog.d(TAG, "Getting branding from " + url);
		// The branding zip on the server comes with a small txt file holding its MD5 checksum
		String md5URL = null;
		// The checksum URL is the zip URL with ".md5" appended, so a path ending in theme.zip is
		// checked at theme.zip.md5.
		if (url != null) {
			md5URL = url + ".md5";
		}
		brandingFound = false;
		mCategoryBrandingList = new ArrayList<VodCategoryBranding>();
		mCategoryBrandingList.add(new VodCategoryBranding("-1", 0xFF0664A6, null, -1, -1));

		InputStream inputstream = null;
		OutputStream output = null;
		byte data[] = new byte[1024];
		int count;
		// The version key is read from this package-named preferences file. An absent key reads as
		// an empty string, so on a first run it never matches a non-null versionKey.
		SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		String currentVersion = preferences.getString(BRANDING_FILE_KEY, "");

		// Download from server into user downloads directory, extract to cache and apply
		File zipFileDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		// Falls back to internal storage when external storage is unavailable; the cache directory
		// below falls back in the same way.
		if (zipFileDir == null) {
			zipFileDir = context.getFilesDir();
		}
		File brandingDir = context.getExternalCacheDir();
		if (brandingDir == null) {
			brandingDir = context.getCacheDir();
		}
		// Makes sure the extraction target exists before any copy or unzip writes into it.
		if (!brandingDir.exists()) {
			brandingDir.mkdirs();
		}

		// Case 1: the requested version is the one already downloaded. The existing zip in
		// zipFileDir is unzipped again without any network call.
		if (versionKey != null && url != null && currentVersion.equals(versionKey)) {
			brandingFound = true;
		} else if ((versionKey != null && !currentVersion.equals(versionKey) || versionKey == null) && url != null) {
			// New version requested, try to download it
			// Get whatever the app has first in case we need to go back
			getBrandingFromAssets(context, brandingDir);
			// Check if current branding on device is updated
			boolean md5match = false;
			// Case 2 runs when a url is given and the key is null or differs from the stored one.
			// Because assets were applied just before, brandingFound may already be true at this
			// point even if every server step fails.
			ItvLog.i(TAG, "Trying to get branding md5 checksum");
			new HttpGet(md5URL);
			try {
				// A non-200 reply or an I/O failure leaves md5match false, which forces the
				// download below.
				final Communicator.HttpResponseString httpMd5Response = communicator.get(new URL(md5URL), null);
				if (httpMd5Response.code == HttpURLConnection.HTTP_OK) {
					String md5OnServer = httpMd5Response.string;
					try {
						// Any exception while computing the local checksum, for example when no
						// zip has been downloaded yet, is swallowed and also leaves md5match
						// false.
						String md5OnDevice = ZipUtil.getMD5Checksum(new File(zipFileDir, BRANDING_FILE_NAME));
						ItvLog.d(TAG, "MD5 on server    : " + md5OnServer);
						ItvLog.d(TAG, "MD5 of local file: " + md5OnDevice);
						// The server text is trimmed and compared case-insensitively, so a
						// trailing newline or uppercase hex digits still match.
						if (md5OnServer.trim().equalsIgnoreCase(md5OnDevice)) {
							md5match = true;
							brandingFound = true;
							ItvLog.d(TAG, "using previously downloaded branding");
						}
					} catch (Exception e) {
					}
				}
			} catch (ClientProtocolException cpe) {
				ItvLog.e(TAG, cpe.toString());
			} catch (IOException ioe) {
				ItvLog.e(TAG, ioe.toString());
			}
			ItvLog.d(TAG, "MD5 is matching: " + md5match);
			if (!md5match) {
				ItvLog.i(TAG, "Trying to get branding from server");
				// Get branding from server if md5 doesn't match
				try {
					// Only this branch writes the zip and, on success, records versionKey as the
					// current version.
					final Communicator.HttpResponseStream httpResponse = communicator.getInputStream(new URL(url), null);
					if (httpResponse.code == HttpURLConnection.HTTP_OK) {
						// Download and write into local storage
						inputstream = new BufferedInputStream(httpResponse.stream);
						output = new FileOutputStream(new File(zipFileDir, BRANDING_FILE_NAME));
						// Copies the response in 1 KB chunks; read returns -1 only at the end of
						// the stream.
						while ((count = inputstream.read(data)) != -1) {
							output.write(data, 0, count);
						}
						output.flush();
						output.close();
						inputstream.close();

						preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
						SharedPreferences.Editor preferenceEditor = preferences.edit();
						// With a null versionKey, putString removes the key, so the stored version
						// reads as empty and the next call runs the MD5 check again.
						preferenceEditor.putString(BRANDING_FILE_KEY, versionKey);
						preferenceEditor.commit();
						brandingFound = true;
						ItvLog.i(TAG, "Using branding from server");
					} else {
						// The return skips the unzip step below, leaving brandingFound as the
						// asset step set it.
						httpResponse.close();
						// Failed to download, remove files to ensure it doesn't apply old images
						clearBrandingData(brandingDir);
						clearBrandingData(zipFileDir);
						return;
					}
				} catch (ClientProtocolException cpe) {
					ItvLog.e(TAG, cpe.toString());
				} catch (IOException ioe) {
					ItvLog.e(TAG, ioe.toString());
				} finally {
					// Closes the streams on the exception path; on success they were already
					// closed above and are closed a second time here.
					try {
						if (output != null)
							output.close();
						if (inputstream != null)
							inputstream.close();
					} catch (IOException e) {
					}
				}
			}
		} else if (versionKey == null && url == null) {
			// No versioning info passed, use the asset file
			ItvLog.i(TAG, "Trying to get branding from assets");
			// Case 3: the asset zip is copied into brandingDir, which is where the unzip step
			// below reads it when url is null.
			InputStream is = null;
			FileOutputStream fos = null;
			File brandingFile = new File(brandingDir, BRANDING_FILE_NAME);
			try {
				fos = new FileOutputStream(brandingFile);
				is = context.getAssets().open(BRANDING_FILE_NAME);
				byte[] buffer = new byte[4096];
				int read;
				while ((read = is.read(buffer)) != -1) {
					fos.write(buffer, 0, read);
				}
				brandingFound = true;
				ItvLog.i(TAG, "Using branding from assets");
			} catch (IOException e) {
				ItvLog.w(TAG, e.toString());
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (Exception e) {
					}
				}
				if (fos != null) {
					try {
						fos.close();
					} catch (Exception e) {
					}
				}
			}
		}

		// Unzip and apply branding
		if (brandingFound) {
			// A non-null versionKey with a null url matches none of the branches above.
			// brandingFound then stays false, nothing is unzipped and instantiate returns null.
			try {
				// The zip is taken from zipFileDir, or without a url from brandingDir where the asset
				// zip was copied, and extracted into brandingDir, where applyBranding looks for
				// branding.json and the image files.
				ZipUtil.unzip(new File(url == null ? brandingDir : zipFileDir, BRANDING_FILE_NAME), brandingDir);
				// applyBranding reads the freshly extracted files and overwrites what the earlier
				// asset step applied wherever the new JSON provides a value.
				applyBranding(context, brandingDir);
			} catch (IOException ioe) {
				ItvLog.e(TAG, ioe.toString());
			}
		}
	}

	/**
	 * Registers a blank instance built by the no-argument constructor, so the getters return -1 or
	 * null and only the default category entry can be found.
	 */
	public static void instantiate(ItvFusionApp app) {
		ItvFusionApp.onSingletonInstantiated(new BrandingDataManager());
	}

	/**
	 * The constructor runs the whole fetch-and-apply sequence, including network and file work,
	 * before returning. The instance is registered only if some source produced branding;
	 * otherwise the caller gets null and nothing is registered.
	 */
	public static BrandingDataManager instantiate(Context context, EdgeCommunicator communicator, String versionKey, String url) {
		BrandingDataManager instance = new BrandingDataManager(context, communicator, versionKey, url);
		if (instance.brandingFound) {
			ItvFusionApp.onSingletonInstantiated(instance);
		} else {
			instance = null;
		}
		return instance;
	}

	/**
	 * Fetches branding from assets directory.
	 * 
	 * @param context Used to load {@link Bitmap} from assets.
	 */
	public void applyBrandingFromAssets(Context context) {
		// Extracts and applies the bundled zip into the external cache directory, the same
		// location the versioned constructor uses when it is available.
		getBrandingFromAssets(context, context.getExternalCacheDir());
	}

	/**
	 * Fetches branding from assets directory.
	 * 
	 * @param context Used to load {@link Bitmap} from assets.
	 * @param brandingDir where to store branding images.
	 */
	private void getBrandingFromAssets(Context context, File brandingDir) {
		ItvLog.i(TAG, "Trying to get branding from assets");
		InputStream is = null;
		FileOutputStream fos = null;
		File brandingFile = new File(brandingDir, BRANDING_FILE_NAME);
		try {
			// The asset is copied to a file first because unzip works on a File, and it is then
			// extracted into the directory it was copied to.
			fos = new FileOutputStream(brandingFile);
			is = context.getAssets().open(BRANDING_FILE_NAME);
			byte[] buffer = new byte[4096];
			int read;
			while ((read = is.read(buffer)) != -1) {
				fos.write(buffer, 0, read);
			}
			ZipUtil.unzip(new File(brandingDir, BRANDING_FILE_NAME), brandingDir);
			// brandingFound becomes true only after both the copy and the unzip succeed; an
			// IOException from either leaves it unchanged.
			brandingFound = true;
			ItvLog.i(TAG, "Using branding from assets");
		} catch (IOException e) {
			ItvLog.w(TAG, e.toString());
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
		}

		// Apply branding
		if (brandingFound) {
			// Applies the branding at once, so callers of this method see the asset branding
			// without a separate step.
			applyBranding(context, brandingDir);
		}
	}

	/**
	 * Fetches JSON data from the branding zip folder.
	 * 
	 * @param context Used to store the login logo file name in the preferences.
	 */
	private void applyBranding(Context context, File brandingDir) {
		// Every step below assumes the zip has already been extracted into brandingDir.
		if (brandingFound) {
			InputStream is = null;
			JSONObject brandingParams = null;
			try {
				File colorListJSON = new File(brandingDir, COLOR_LIST_PATH);
				is = new FileInputStream(colorListJSON);
				// branding.json is read fully into memory and decoded as UTF-8 before parsing.
				ByteArrayOutputStream jsonBytes = new ByteArrayOutputStream();
				byte[] readBuffer = new byte[1024];
				int read;
				while ((read = is.read(readBuffer)) != -1) {
					jsonBytes.write(readBuffer, 0, read);
				}
				is.close();
				brandingParams = new JSONObject(jsonBytes.toString("UTF-8"));
				// optJSONObject and optJSONArray return null when a section is missing or has
				// another type, which later skips initializeColors or initializeCategories.
				mColorList = brandingParams.optJSONObject(COLOR_LIST_TAG);
				mCategoryList = brandingParams.optJSONArray(CATEGORY_LIST_TAG);
				ItvLog.i(TAG, "Branding params parsed");
			} catch (IOException e) {
				ItvLog.w(TAG, e.toString());
			} catch (JSONException e) {
				ItvLog.w(TAG, e.toString());
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (Exception e) {
						ItvLog.e(TAG, e.toString());
					}
				}
			}
			if (brandingParams != null) {
				// optString with a null fallback leaves the title null when the key is absent.
				mMainScreenTitle = brandingParams.optString(MAIN_SCREEN_TITLE_TAG, null);
				ItvLog.i(TAG, "Main screen title set to: " + mMainScreenTitle);
			}
			// User image files
			try {
				if (brandingParams != null) {
					// If parsing failed, the static file name from an earlier parse is reused and
					// the image is decoded again from this brandingDir.
					OPERATOR_LOGO_FILE = brandingParams.optString(OPERATOR_LOGO_TAG, null);
				}

				// resolveBrandingFile throws for names that resolve outside brandingDir. The catch
				// below logs the exception and the bitmap keeps its earlier value.
				if (OPERATOR_LOGO_FILE != null) {
					is = new FileInputStream(resolveBrandingFile(brandingDir, OPERATOR_LOGO_FILE));
					// decodeStream returns null for data that is not a decodable image, so a bad
					// file leaves the logo null.
					mOperatorLogo = BitmapFactory.decodeStream(is);
					ItvLog.i(TAG, "Operator logo found");
				}
			} catch (IOException e) {
				ItvLog.w(TAG, e.toString());
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (Exception e) {
					}
				}
			}
			// Each image follows the same pattern: one stream per try, closed in its own finally,
			// so a failure on one image does not stop the next.
			try {
				if (brandingParams != null) {
					MAIN_SCREEN_LOGO_FILE = brandingParams.optString(MAIN_SCREEN_LOGO_TAG, null);
				}
				if (MAIN_SCREEN_LOGO_FILE != null) {
					is = new FileInputStream(resolveBrandingFile(brandingDir, MAIN_SCREEN_LOGO_FILE));
					mMainScreenLogo = BitmapFactory.decodeStream(is);
					ItvLog.i(TAG, "Main screen logo found");
				}
			} catch (IOException e) {
				ItvLog.w(TAG, e.toString());
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (Exception e) {
					}
				}
			}

			try {
				if (brandingParams != null) {
					LIVE_TV_ICON_FILE = brandingParams.optString(LIVE_TV_ICON_TAG, null);
				}
				if (LIVE_TV_ICON_FILE != null) {
					is = new FileInputStream(resolveBrandingFile(brandingDir, LIVE_TV_ICON_FILE));
					mLiveTvIcon = BitmapFactory.decodeStream(is);
					if (mLiveTvIcon != null) {
						// Marks the icon as default (160 dpi) density, so drawing scales it by the
						// screen density; the two logos above are not marked this way.
						mLiveTvIcon.setDensity(DisplayMetrics.DENSITY_DEFAULT);
						ItvLog.i(TAG, "Live TV icon found");
					}
				}
			} catch (IOException e) {
				ItvLog.w(TAG, e.toString());
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (Exception e) {
					}
				}
			}

			try {
				if (brandingParams != null) {
					VOD_ICON_FILE = brandingParams.optString(VOD_ICON_TAG, null);
				}
				if (VOD_ICON_FILE != null) {
					is = new FileInputStream(resolveBrandingFile(brandingDir, VOD_ICON_FILE));
					mVodIcon = BitmapFactory.decodeStream(is);
					if (mVodIcon != null) {
						mVodIcon.setDensity(DisplayMetrics.DENSITY_DEFAULT);
						ItvLog.i(TAG, "VOD icon found");
					}
				}
			} catch (IOException e) {
				ItvLog.w(TAG, e.toString());
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (Exception e) {
					}
				}
			}

			try {
				if (brandingParams != null) {
					RECORDINGS_ICON_FILE = brandingParams.optString(RECORDINGS_ICON_TAG, null);
				}
				if (RECORDINGS_ICON_FILE != null) {
					is = new FileInputStream(resolveBrandingFile(brandingDir, RECORDINGS_ICON_FILE));
					mRecordingsIcon = BitmapFactory.decodeStream(is);
					if (mRecordingsIcon != null) {
						mRecordingsIcon.setDensity(DisplayMetrics.DENSITY_DEFAULT);
						ItvLog.i(TAG, "Recordings icon found");
					}
				}
			} catch (IOException e) {
				ItvLog.w(TAG, e.toString());
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (Exception e) {
					}
				}
			}

			if (brandingParams != null) {
				// Only the login logo's file name is kept, not a bitmap. It goes to the default
				// preferences file rather than the package-named file the constructor uses, and a
				// null name removes the entry.
				LOGIN_LOGO_FILE = brandingParams.optString(LOGIN_LOGO_TAG, null);
			}
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor brandingEditor = preferences.edit();
			brandingEditor.putString("LOGIN_LOGO_FILE", LOGIN_LOGO_FILE);
			brandingEditor.commit();
		}
		// These calls sit outside the brandingFound check, so they use any lists kept from an
		// earlier call.
		if (mColorList != null) {
			initializeColors();
		}
		if (mCategoryList != null) {
			initializeCategories(brandingDir);
		}
	}

	/**
	 * Initializes colors to member variables.
	 */
	private void initializeColors() {
		String color = null;

		// Each key that is present overwrites its field; a missing key keeps the current value,
		// which is -1 unless it was set before.
		color = mColorList.optString(EPG_BACKGROUND_TAG, null);
		if (color != null) {
			mEpgBackground = decode(color);
		}
		color = mColorList.optString(EPG_SELECTED_BACKGROUND_TAG, null);
		if (color != null) {
			mEpgSelectedBackground = decode(color);
		}
		color = mColorList.optString(EPG_PROGRESS_BACKGROUND_TAG, null);
		if (color != null) {
			mEpgProgressBackground = decode(color);
		}
		color = mColorList.optString(EPG_PROGRESS_BAR_TAG, null);
		if (color != null) {
			mEpgProgressBar = decode(color);
		}
		color = mColorList.optString(BACKGROUND_TAG, null);
		if (color != null) {
			mBackground = decode(color);
		}
		color = mColorList.optString(EPG_TEXT_COLOR_TAG, null);
		if (color != null) {
			mEpgTextColor = decode(color);
		}
		color = mColorList.optString(EPG_RUNNING_TEXT_COLOR_TAG, null);
		if (color != null) {
			mEpgRunningScheduleTextColor = decode(color);
		}
		color = mColorList.optString(EPG_GRID_COLOR_TAG, null);
		if (color != null) {
			mEpgGridColor = decode(color);
		}
		color = mColorList.optString(CHANNEL_SELECTOR_COLOR_TAG, null);
		if (color != null) {
			// The channel selector keeps its RGB but gets alpha 0x80, so "#FF0000" becomes
			// 0x80FF0000.
			mChannelSelectorColor = decode(color, 0x80000000);
		}
		color = mColorList.optString(TIMELINE_COLOR_TAG, null);
		if (color != null) {
			// The timeline and marker colors get alpha 0x55 in the same way, so "#00FF00" becomes
			// 0x5500FF00.
			mTimelineColor = decode(color, 0x55000000);
		}
		color = mColorList.optString(TIMELINE_MARKER_COLOR_TAG, null);
		if (color != null) {
			mTimelineMarkerColor = decode(color, 0x55000000);
		}
		color = mColorList.optString(UNPLAYABLE_TEXT_COLOR_TAG, null);
		if (color != null) {
			mUnplayableTextColor = decode(color);
		}
		color = mColorList.optString(DEFAULT_PRIMARY_TEXT_COLOR_TAG, null);
		if (color != null) {
			mTitleTextColor = decode(color);
		}
		color = mColorList.optString(DEFAULT_SECONDARY_TEXT_COLOR_TAG, null);
		if (color != null) {
			mContentTextColor = decode(color);
		}
		color = mColorList.optString(SELECTED_TAB_TEXT_COLOR_TAG, null);
		if (color != null) {
			mSelectedTabTextColor = decode(color);
		}
		color = mColorList.optString(NONSELECTED_TAB_TEXT_COLOR_TAG, null);
		if (color != null) {
			mNonselectedTabTextColor = decode(color);
		}
		color = mColorList.optString(UNPLAYABLE_TINT_COLOR_TAG, null);
		if (color != null) {
			// A mask of 0 keeps the alpha written in the string, so "#80FF0000" stays 0x80FF0000
			// instead of becoming opaque.
			mUnplayableTintColor = decode(color, 0x00000000);
		}
	}

	/**
	 * Decodes a color and converts any white to a close color on a light gray scale that looks the same but doesn't mess up background-color based focus indicators.
	 * 
	 * @param color {@link Color} String to convert.
	 * @return The passed in color as a int.
	 */
	private int decode(String color) {
		// Forces full opacity, so "#80FF0000" decodes to 0xFFFF0000.
		return decode(color, 0xFF000000);
	}

	/**
	 * Decodes a color and converts any white to a close color on a light gray scale that looks the same but doesn't mess up background-color based focus indicators.
	 * 
	 * @param color {@link Color} String to convert.
	 * @param alpha The alpha mask to apply.
	 * @return The passed in color as a int.
	 */
	private int decode(String color, int alpha) {
		if (color != null) {
			// With the default mask, hex white would decode to 0xFFFFFFFF, which is the int -1
			// used as "unset"; #FEFEFE gives 0xFFFEFEFE instead. Other spellings of white, such as
			// a color name, are not rewritten.
			if (color.equalsIgnoreCase("#FFFFFF")) {
				color = "#FEFEFE";
			} else if (color.equalsIgnoreCase("#FFFFFFFF")) {
				color = "#FFFEFEFE";
			}
			try {
				// A mask other than 0 takes the place of the color's own alpha.
				return alpha == 0 ? Color.parseColor(color) : alpha | (Color.parseColor(color) & 0x00FFFFFF);
			} catch (IllegalArgumentException iae) {
				// An unparseable string is logged and falls through to -1, the same value as an
				// absent color.
				ItvLog.e(TAG, iae.toString());
			}
		}
		// A null input also yields -1.
		return -1;
	}

	public Bitmap getLoginLogo() {
		return mLoginLogo;
	}

	/**
	 * Entries whose categoryId is missing throw JSONException and are skipped. Every other entry
	 * replaces an entry with the same id, found through VodCategoryBranding.equals, or is
	 * appended. For ids ["7", "7"], the second replaces the first and one entry remains.
	 */
	private void initializeCategories(File brandingDir) {
		VodCategoryBranding newbrand = null;
		int index = -1;
		int count = mCategoryList.length();
		for (int i = 0; i < count; i++) {
			try {
				newbrand = new VodCategoryBranding(mCategoryList.getJSONObject(i), brandingDir);
				index = mCategoryBrandingList.indexOf(newbrand);
				if (index == -1) {
					mCategoryBrandingList.add(newbrand);
				} else {
					mCategoryBrandingList.set(index, newbrand);
				}
			} catch (JSONException e) {
				ItvLog.w(TAG, e.toString());
			}
		}
	}

	/**
	 * A linear search on content id that returns the first match. With no match, including when
	 * the category's id is null, it returns null.
	 */
	public VodCategoryBranding getBrandingForCategory(CommonInfo category) {
		ItvLog.d(TAG, "Trying to find branding color for " + category.getTitle());
		Iterator<VodCategoryBranding> iterator = mCategoryBrandingList.iterator();
		VodCategoryBranding brand;
		while (iterator.hasNext()) {
			brand = iterator.next();
			if (brand.mContentId.equals(category.getContentId())) {
				ItvLog.d(TAG, "Branding color found: " + brand.mBackgroundColor);
				return brand;
			}
		}
		ItvLog.d(TAG, "Branding color not found!");
		return null;
	}

	/**
	 * A non-static inner class, so its JSON constructor can call the outer instance's decode for
	 * its colors.
	 */
	public class VodCategoryBranding {

		private String mContentId = null;
		private int mBackgroundColor = -1;
		private Bitmap mIcon = null;
		private int mTitleTextColor = -1;
		private int mContentTextColor = -1;

		protected VodCategoryBranding(String contentId, int backgroundColor, Bitmap icon, int titleTextColor, int contentTextColor) {
			mContentId = contentId;
			mBackgroundColor = backgroundColor;
			mIcon = icon;
			mTitleTextColor = titleTextColor;
			mContentTextColor = contentTextColor;
		}

		protected VodCategoryBranding(JSONObject jsonCategory, File brandingDir) throws JSONException {
			// getString throws when categoryId is missing, which makes initializeCategories skip
			// this entry.
			mContentId = jsonCategory.getString(VOD_CATEGORY_CONTENT_ID_TAG);
			String backgroundColor = jsonCategory.optString(VOD_CATEGORY_BACKGROUND_TAG, null);
			String primaryTextColor = jsonCategory.optString(VOD_CATEGORY_PRIMARY_TEXT_COLOR_TAG, null);
			String secondaryTextColor = jsonCategory.optString(VOD_CATEGORY_SECONDARY_TEXT_COLOR_TAG, null);
			// An absent color stays -1, which the has...() methods treat as unset.
			if (backgroundColor != null) {
				mBackgroundColor = decode(backgroundColor);
			} else {
				mBackgroundColor = -1;
			}
			if (primaryTextColor != null) {
				mTitleTextColor = decode(primaryTextColor);
			} else {
				mTitleTextColor = -1;
			}
			if (secondaryTextColor != null) {
				mContentTextColor = decode(secondaryTextColor);
			} else {
				mContentTextColor = decode(secondaryTextColor);
			}
			InputStream is = null;
			try {
				String categoryIcon = jsonCategory.optString(VOD_CATEGORY_ICON_TAG, null);
				if (categoryIcon != null) {
					is = new FileInputStream(resolveBrandingFile(brandingDir, categoryIcon));
					mIcon = BitmapFactory.decodeStream(is);
					ItvLog.i(TAG, "Main screen logo found");
				}
			} catch (IOException e) {
				ItvLog.w(TAG, e.toString());
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (Exception e) {
					}
				}
			}
		}

		public int getBackgroundColor() {
			return mBackgroundColor;
		}

		public Bitmap getIcon() {
			return mIcon;
		}

		public int getTitleTextColor() {
			return mTitleTextColor;
		}

		public int getContentTextColor() {
			return mContentTextColor;
		}

		/**
		 * Each has...() check compares against the -1 or null default, so a color that decodes to
		 * -1 reads as absent.
		 */
		public boolean hasBackgroundColor() {
			return mBackgroundColor != -1;
		}

		public boolean hasIcon() {
			return mIcon != null;
		}

		public boolean hasTitleTextColor() {
			return mTitleTextColor != -1;
		}

		public boolean hasContentTextColor() {
			return mContentTextColor != -1;
		}

		@Override
		public boolean equals(Object category) {
			// Equality and hashCode use only the content id, which is what lets indexOf in
			// initializeCategories find the entry to replace.
			return mContentId != null && category != null && category instanceof VodCategoryBranding ? mContentId.equals(((VodCategoryBranding) category).mContentId) : false;
		}

		@Override
		public int hashCode() {
			return mContentId.hashCode();
		}
	}

	public Bitmap getOperatorLogo() {
		return mOperatorLogo;
	}

	public Bitmap getMainScreenLogo() {
		return mMainScreenLogo;
	}

	public Bitmap getLiveTvIcon() {
		return mLiveTvIcon;
	}

	public Bitmap getVodIcon() {
		return mVodIcon;
	}

	public Bitmap getRecordingsIcon() {
		return mRecordingsIcon;
	}

	public String getTitle() {
		return mMainScreenTitle;
	}

	public int getEpgBackground() {
		return mEpgBackground;
	}

	public int getEpgSelectedBackground() {
		return mEpgSelectedBackground;
	}

	public int getEpgProgressBackground() {
		return mEpgProgressBackground;
	}

	public int getEpgProgressBar() {
		return mEpgProgressBar;
	}

	public int getBackground() {
		return mBackground;
	}

	public int getEpgTextColor() {
		return mEpgTextColor;
	}

	public int getEpgRunningScheduleTextColor() {
		return mEpgRunningScheduleTextColor;
	}

	public int getEpgGridColor() {
		return mEpgGridColor;
	}

	public int getChannelSelectorColor() {
		return mChannelSelectorColor;
	}

	public int getTimelineColor() {
		return mTimelineColor;
	}

	public int getTimelineMarkerColor() {
		return mTimelineMarkerColor;
	}

	public int getUnplayableTextColor() {
		return mUnplayableTextColor;
	}

	public int getTitleTextColor() {
		return mTitleTextColor;
	}

	public int getContenetTextColor() {
		return mContentTextColor;
	}

	public int getSelectedTabTextColor() {
		return mSelectedTabTextColor;
	}

	public int getNonselectedTabTextColor() {
		return mNonselectedTabTextColor;
	}

	public int getUnplayableTintColor() {
		return mUnplayableTintColor;
	}

	/**
	 * Resolves a file name from the branding data inside the branding directory.
	 */
	private static File resolveBrandingFile(File brandingDir, String name) throws IOException {
		File file = new File(brandingDir, name);
		// Canonical paths resolve ".." and ".", so a name like "icons/../../x.png" is checked by
		// where it actually points.
		String base = brandingDir.getCanonicalPath();
		// The trailing separator stops a sibling directory such as /cache/branding2 from passing
		// the prefix test against /cache/branding.
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		if (!file.getCanonicalPath().startsWith(base)) {
			throw new IOException("Branding file outside branding directory: " + name);
		}
		return file;
	}

	/**
	 * Deletes the files in the given directory.
	 */
	private void clearBrandingData(File brandingDir) {
		ItvLog.i(TAG, "Wiping branding files");
		// listFiles returns null when the directory is missing or unreadable. Only direct children
		// are deleted, and a non-empty subdirectory fails to delete.
		File[] imageList = brandingDir.listFiles();
		if (imageList != null) {
			for (File image : imageList) {
				image.delete();
			}
		}
	}

	/**
	 * Resets to -1 and null so they can be reapplied if different branding is downloaded.
	 */
	public void resetBranding() {
		// The static file names, brandingFound and mCategoryBrandingList keep their values here.
		ItvLog.w(TAG, "Resetting branding");
		mLoginLogo = null;
		mOperatorLogo = null;
		mMainScreenLogo = null;
		mLiveTvIcon = null;
		mVodIcon = null;
		mRecordingsIcon = null;
		mMainScreenTitle = null;
		mColorList = null;
		mCategoryList = null;
		mEpgBackground = -1;
		mEpgSelectedBackground = -1;
		mEpgProgressBackground = -1;
		mEpgProgressBar = -1;
		mBackground = -1;
		mEpgTextColor = -1;
		mEpgRunningScheduleTextColor = -1;
		mEpgGridColor = -1;
		mChannelSelectorColor = -1;
		mTimelineColor = -1;
		mTimelineMarkerColor = -1;
		mUnplayableTextColor = -1;
		mTitleTextColor = -1;
		mContentTextColor = -1;
		mSelectedTabTextColor = -1;
		mNonselectedTabTextColor = -1;
		mUnplayableTintColor = -1;
	}

	/**
	 * Left empty; branding state is cleared only through resetBranding.
	 */
	@Override
	public void cleanup() {
	}
}
