/*
 * Holds the fields that the JSON constructor reads once from a back-office object. Strings use
 * optString with a null fallback, so a missing key stays null; missing flags are false and missing
 * numbers 0, except number, which is -1. Two static flags set by the app are shared by all
 * instances and feed the playability getters. Images are indexed by usage, and sources are parsed
 * into ItvProgramObject instances. Subclasses call super(json) first and then read their own keys.
 */
package com.vallenex.android;

import android.content.Context;
import android.os.Parcel;

import com.vallenex.android.backoffice.tv.ItvProgramObject;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvProgram;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.DateFormat;
import java.util.Date;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Objects;

/**
 * Base of all back-office objects, read from the object's JSON (missing keys are allowed). Objects
 * are equal when their URIs are, so a browse item and its detailed object match.
 * <p/>
 * It also holds the plain getters of the video details, numbered items and multiple sources; the
 * subclasses that are such objects only declare the interface.
 */
public class ItvCommonObject implements CommonInfo {

	/**
	 * An image of the object; its URL is prefix/width/height/suffix.
	 */
	public static class Image {
		public final String prefix;
		public final String suffix;
		public final String source;
		/**
		 * The image shows the title itself, so no title is drawn over it.
		 */
		public final boolean direct;

		Image(JSONObject json) {
			prefix = json.optString("prefix", null);
			suffix = json.optString("suffix", null);
			source = json.optString("source", null);
			direct = json.optBoolean("direct");
		}
	}

	/**
	 * Static: the last setTranscoderAvailable or setPlaybackDisabled call holds for every object
	 * at once, including objects already built.
	 */
	private static boolean transcoderAvailable;
	private static boolean playbackDisabled;

	protected String uri;
	/**
	 * GENERIC unless the JSON constructor or a subclass sets it; the no-argument constructor keeps
	 * it.
	 */
	protected ItvObjectType type = ItvObjectType.GENERIC;
	protected String title;
	protected String children;
	protected String contentId;
	protected String thumbnail;
	/**
	 * At most one image per usage; a later entry with the same usage replaces the earlier one.
	 */
	protected final EnumMap<ImageUsage, Image> images = new EnumMap<ImageUsage, Image>(ImageUsage.class);
	protected String description;
	protected boolean markedAsRestricted;
	protected String rating;
	protected boolean notAllowedForPlayback;
	protected boolean decryptionDisabled;
	protected String analyticsSubObjectId;
	protected ExternalSourceType externalSourceType;
	protected String cast;
	protected String director;
	protected String genre;
	protected String year;
	protected String trailer;
	protected String episodeTitle;
	protected int facebookId;
	protected boolean hd;
	protected boolean cc;
	/** Milliseconds since the epoch. */
	protected long startDateTime;
	/** Seconds. */
	protected int duration;
	protected int number = -1;
	/**
	 * Never null after the JSON constructor, and empty when the key is missing; null after the
	 * no-argument constructor.
	 */
	protected TvProgram[] sources;

	public ItvCommonObject() {
	}

	public ItvCommonObject(JSONObject json) {
		uri = json.optString("uri", null);
		type = ItvObjectType.valueOfOpt(json.optString("contentType", ItvObjectType.GENERIC.name()));
		title = json.optString("title", null);
		children = json.optString("children", null);
		contentId = json.optString("contentId", null);
		thumbnail = json.optString("thumbnail", null);
		JSONArray imageArray = json.optJSONArray("images");
		// The null check is part of the loop condition, so a missing images array simply skips the
		// loop.
		for (int i = 0; imageArray != null && i < imageArray.length(); i++) {
			JSONObject image = imageArray.optJSONObject(i);
			// valueOf throws IllegalArgumentException for a usage name it does not know. The
			// exception leaves this constructor, and parsing through ItvList then logs that
			// element and leaves it out.
			images.put(ImageUsage.valueOf(image.optString("usage")), new Image(image));
		}
		description = json.optString("description", null);
		markedAsRestricted = json.optBoolean("restricted");
		rating = json.optString("rating", null);
		notAllowedForPlayback = json.optBoolean("notAllowedForPlayback");
		decryptionDisabled = json.optBoolean("decryptionDisabled");
		analyticsSubObjectId = json.optString("analyticsSubObjectId", null);
		cast = json.optString("cast", null);
		director = json.optString("director", null);
		genre = json.optString("genre", null);
		year = json.optString("year", null);
		trailer = json.optString("trailer", null);
		episodeTitle = json.optString("episodeTitle", null);
		facebookId = json.optInt("facebookId");
		hd = json.optBoolean("hd");
		cc = json.optBoolean("cc");
		startDateTime = json.optLong("startDateTime");
		duration = json.optInt("duration");
		// -1 rather than optInt's 0, so a number of 0 and a missing number stay distinguishable.
		number = json.optInt("number", -1);
		JSONArray sourceArray = json.optJSONArray("sources");
		// A missing array is replaced by an empty one, so sources becomes a zero-length array.
		// Elements that fail to build are left out, so sources can be shorter than the JSON array.
		sources = new ItvList<TvProgram>().parseFromJSONArray(sourceArray != null ? sourceArray : new JSONArray(), ItvProgramObject.class)
				.toCastArray(ItvProgramObject.class);
	}

	public static void setTranscoderAvailable(boolean available) {
		transcoderAvailable = available;
	}

	public static void setPlaybackDisabled(boolean disabled) {
		playbackDisabled = disabled;
	}

	@Override
	public String getUri() {
		return uri;
	}

	@Override
	public void setUri(String uri) {
		this.uri = uri;
	}

	@Override
	public ItvObjectType getType() {
		return type;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getChildren() {
		return children;
	}

	@Override
	public String getContentId() {
		return contentId;
	}

	@Override
	public String getThumbnail() {
		return thumbnail;
	}

	@Override
	public Image getImage() {
		// Goes through getDefaultImageUsage(), so a subclass overriding it changes which image
		// this returns. The result is null when there is no image for that usage.
		return getImage(getDefaultImageUsage());
	}

	@Override
	public Image getImage(ImageUsage usage) {
		return images.get(usage);
	}

	@Override
	public boolean hasImage(ImageUsage usage) {
		return images.containsKey(usage);
	}

	@Override
	public ImageUsage getDefaultImageUsage() {
		return ImageUsage.BROWSE;
	}

	/**
	 * True when there is something to load for the default usage: its image or the thumbnail.
	 */
	@Override
	public boolean hasDefaultImage() {
		return hasImage(getDefaultImageUsage()) || thumbnail != null;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public boolean isMarkedAsRestricted() {
		return markedAsRestricted;
	}

	/**
	 * The verdict of parental control; without a parental manager, the server's mark.
	 */
	@Override
	public boolean isRestricted() {
		try {
			// While a manager is registered, its lock state decides. An unlocked manager therefore
			// allows even content the server marked, and the answer can change after unlock.
			return !ItvFusionApp.getInstance(ParentalControlManager.class).getPermissions(this).isAllowed();
		} catch (InstantiationException e) {
			return markedAsRestricted;
		}
	}

	@Override
	public ParentalControlManager.AssetParentalData getRatingData() {
		// A new object on each call, carrying only the rating string, which may be null.
		return new ParentalControlManager.AssetParentalData(rating);
	}

	public String getRating() {
		return rating;
	}

	@Override
	public boolean isTechnicallyPlayable() {
		// Reads only the shared static flag; ItvPlayableObject adds its own condition.
		return !playbackDisabled;
	}

	@Override
	public boolean isPlaybackDisabled() {
		return playbackDisabled;
	}

	@Override
	public boolean isTranscoderAvailable() {
		return transcoderAvailable;
	}

	public boolean isNotAllowedForPlayback() {
		return notAllowedForPlayback;
	}

	@Override
	public boolean isDecryptionDisabled() {
		return decryptionDisabled;
	}

	@Override
	public String getAnalyticsSubObjectId() {
		return analyticsSubObjectId;
	}

	@Override
	public ExternalSourceType getExternalSourceType() {
		return externalSourceType;
	}

	public void setExternalSourceType(ExternalSourceType externalSourceType) {
		this.externalSourceType = externalSourceType;
	}

	public String getCast() {
		return cast;
	}

	public String getDirector() {
		return director;
	}

	public String getGenre() {
		return genre;
	}

	public String getYear() {
		return year;
	}

	public String getEpisodeTitle() {
		return episodeTitle;
	}

	public boolean hasTrailer() {
		return trailer != null;
	}

	public String getTrailer() {
		return trailer;
	}

	public int getFacebookId() {
		return facebookId;
	}

	public boolean isHD() {
		return hd;
	}

	public boolean isCC() {
		return cc;
	}

	public long getStartDateTime() {
		return startDateTime;
	}

	public int getDuration() {
		return duration;
	}

	/**
	 * E.g. 5400 seconds give "90 min".
	 */
	public String getDurationString() {
		// Integer division drops the remainder: 5430 seconds also give "90 min", and 59 seconds
		// give "0 min".
		return duration / 60 + " min";
	}

	/**
	 * @return the start time, e.g. "8:30 PM"; empty for an item without one
	 */
	public String getStartTimeString() {
		// 0 is taken as no start time. The time is formatted in the device's default locale and
		// time zone.
		return startDateTime == 0 ? "" : DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(startDateTime));
	}

	/**
	 * E.g. season 1 and episode 2 give "S01E02".
	 */
	public String getSeasonEpisodeString(Context context, int season, int episode) {
		// Locale.US keeps ASCII digits whatever the device locale. Values over 99 print in full,
		// so season 100 gives "S100E02".
		return String.format(Locale.US, "S%02dE%02d", season, episode);
	}

	public int getNumber() {
		return number;
	}

	public String getNumberAsString(String prefix, int digits) {
		// digits is the zero-padded width: prefix "Ch" with 3 digits and number 7 gives "Ch007".
		// The default number -1 gives "Ch-01".
		return prefix + String.format(Locale.US, "%0" + digits + "d", number);
	}

	public TvProgram[] getSources() {
		return sources;
	}

	@Override
	public boolean equals(Object o) {
		// Only URIs are compared, not classes or other fields. Instances of different subclasses
		// with the same URI are equal, and so are two objects whose URI is null.
		return o instanceof ItvCommonObject && Objects.equals(uri, ((ItvCommonObject) o).uri);
	}

	@Override
	public int hashCode() {
		// Hashes the URI alone to match equals; a null URI gives 0.
		return Objects.hashCode(uri);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Written in this order, so whatever reads the parcel back has to read uri, then the type
		// name, then title.
		dest.writeString(uri);
		dest.writeString(type.name());
		dest.writeString(title);
	}
}
