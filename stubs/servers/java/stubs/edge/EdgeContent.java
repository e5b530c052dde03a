// Stand-in: the catalogue (channels, schedules, shows, VOD, recommendations) the back-office stand-in serves.
package stubs.edge;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The catalogue of the stand-in for the operator's back office: channels with schedules computed
 * from the clock, TV shows, the VOD tree, recommendations and the promo list, all built from
 * tv.json and vod.json. Paths are relative to /xtv-ws-client; get() answers an object (details)
 * or a list (children), null when nothing lives at the path.
 */
class EdgeContent {
	static final long MIN = 60000L, DAY = 1440 * MIN;
	static final String C = "/api/content/";

	private final JSONObject tv, vod;
	private final String base;
	private final Map<String, JSONObject> categories = new HashMap<>(), assets = new HashMap<>(), bundles = new HashMap<>();

	EdgeContent(Path data, String base) throws IOException, JSONException {
		tv = new JSONObject(Files.readString(data.resolve("tv.json")));
		vod = new JSONObject(Files.readString(data.resolve("vod.json")));
		this.base = base;
		index(vod.getJSONArray("categories"));
		for (JSONObject a : list(vod.getJSONArray("assets")))
			assets.put(a.getString("id"), a);
		for (JSONObject b : list(vod.getJSONArray("bundles")))
			bundles.put(b.getString("id"), b);
	}

	private void index(JSONArray cats) throws JSONException {
		for (JSONObject c : list(cats)) {
			categories.put(c.getString("id"), c);
			index(c.optJSONArray("categories") == null ? new JSONArray() : c.getJSONArray("categories"));
		}
	}

	static List<JSONObject> list(JSONArray a) throws JSONException {
		List<JSONObject> l = new ArrayList<>();
		for (int i = 0; a != null && i < a.length(); i++)
			l.add(a.getJSONObject(i));
		return l;
	}

	static JSONObject copy(JSONObject src, String... skip) throws JSONException {
		JSONObject o = new JSONObject(src.toString());
		for (String k : skip)
			o.remove(k);
		return o;
	}

	/** Thumbnail path and the BROWSE/DETAILS images (api 6.0: prefix/W/H/suffix) of /api/image/kind/id. */
	private JSONObject pic(JSONObject o, String kind, Object id) throws JSONException {
		String p = "/api/image/" + kind + "/" + id;
		JSONArray images = new JSONArray();
		for (String usage : new String[] {"BROWSE", "DETAILS"})
			images.put(new JSONObject().put("usage", usage).put("prefix", base + EdgeServer.SVC + p).put("suffix", "image.png").put("source", kind + "/" + id).put("direct", false));
		return o.put("thumbnail", p).put("images", images);
	}

	private JSONObject root(JSONObject r, String type, String children, String search) throws JSONException {
		return copy(r).put("uri", C + type.toLowerCase(Locale.US).replace("_tv", "")).put("contentType", type).put("children", children)
				.put("search", search).put("listBulk", C + "bulklist").put("itemBulk", C + "bulklist").put("searchable", true);
	}

	/** The roots the features of a service package give. */
	List<JSONObject> roots(List<String> features) throws JSONException {
		List<JSONObject> l = new ArrayList<>();
		if (features.contains("EPG"))
			l.add(root(tv.getJSONObject("root"), "LIVE_TV", C + "live/channels", C + "search/live"));
		if (features.contains("VOD Catalog"))
			l.add(root(vod.getJSONObject("root"), "VOD", C + "vod/categories", C + "search/vod"));
		return l;
	}

	Object get(String path, Map<String, String> q) throws JSONException {
		String[] parts = path.substring(C.length()).split("/");
		int n = parts.length;
		long now = System.currentTimeMillis();
		switch (parts[0]) {
		case "live":
			if (n == 1)
				return root(tv.getJSONObject("root"), "LIVE_TV", C + "live/channels", C + "search/live");
			List<JSONObject> chs = new ArrayList<>();
			for (JSONObject ch : list(tv.getJSONArray("channels")))
				chs.add(channel(ch));
			return chs;
		case "channel":
			JSONObject ch = findChannel(Integer.parseInt(parts[1]));
			if (ch == null)
				return null;
			if (n == 2)
				return channel(ch);
			if (parts[2].equals("schedule")) {
				long from = q.containsKey("dateFrom") ? Long.parseLong(q.get("dateFrom")) : now;
				return airings(ch, from, q.containsKey("dateTo") ? Long.parseLong(q.get("dateTo")) : horizon());
			}
			long start = Long.parseLong(parts[3]);
			for (JSONObject p : airings(ch, start, start + 1))
				if (p.getLong("startDateTime") == start)
					return p;
			return null;
		case "show":
			JSONObject show = findShow(parts[1]);
			if (show == null)
				return null;
			if (n == 2)
				return show(show);
			if (parts[2].equals("seasons")) {
				List<JSONObject> seasons = new ArrayList<>();
				for (int s = 1; s <= show.getJSONArray("seasons").length(); s++)
					seasons.add(season(show, s));
				return seasons;
			}
			int s = Integer.parseInt(parts[3]);
			if (s < 1 || s > show.getJSONArray("seasons").length())
				return null;
			if (n == 4)
				return season(show, s);
			JSONArray names = show.getJSONArray("seasons").getJSONArray(s - 1);
			if (parts[4].equals("episodes")) {
				List<JSONObject> episodes = new ArrayList<>();
				for (int e = 1; e <= names.length(); e++)
					episodes.add(episode(show, s, e));
				return episodes;
			}
			int e = Integer.parseInt(parts[5]);
			return e < 1 || e > names.length() ? null : episode(show, s, e);
		case "vod":
			if (n == 1)
				return root(vod.getJSONObject("root"), "VOD", C + "vod/categories", C + "search/vod");
			if (parts[1].equals("categories")) {
				List<JSONObject> top = new ArrayList<>();
				for (JSONObject c : list(vod.getJSONArray("categories")))
					top.add(category(c));
				return top;
			}
			JSONObject item = (parts[1].equals("category") ? categories : parts[1].equals("asset") ? assets : bundles).get(parts[2]);
			if (item == null)
				return null;
			if (parts[1].equals("category"))
				return n == 3 ? category(item) : children(item);
			if (parts[1].equals("bundle"))
				return n == 3 ? bundle(item) : assetsOf(item.getJSONArray("assets"));
			if (n == 3)
				return asset(item);
			return item.optBoolean("trailer") ? new JSONObject().put("uri", C + "vod/asset/" + parts[2] + "/trailer").put("contentType", "TRAILER")
					.put("title", item.getString("title")).put("playableId", item.getInt("id")).put("playbackUrl", base + "/stream/trailer/" + parts[2] + ".m3u8") : null;
		case "search":
			return search(parts[1], q.getOrDefault("searchText", "").toLowerCase(Locale.US), q.containsKey("dateFrom") ? Long.parseLong(q.get("dateFrom")) : now, q.containsKey("ctvDateFrom"));
		case "reco":
			return recommendations(parts[2]);
		}
		return null;
	}

	private long horizon() throws JSONException {
		return (System.currentTimeMillis() / DAY + 1 + tv.getInt("epgDays")) * DAY;
	}

	private JSONObject findChannel(int id) throws JSONException {
		for (JSONObject ch : list(tv.getJSONArray("channels")))
			if (ch.getInt("channelId") == id)
				return ch;
		return null;
	}

	private JSONObject findShow(String id) throws JSONException {
		for (JSONObject show : list(tv.getJSONArray("shows")))
			if (show.getString("id").equals(id))
				return show;
		return null;
	}

	private JSONObject channel(JSONObject ch) throws JSONException {
		int id = ch.getInt("channelId");
		return pic(copy(ch, "programs", "restartEnabled"), "channel", id).put("uri", C + "channel/" + id).put("contentType", "TV_CHANNEL")
				.put("children", C + "channel/" + id + "/schedule").put("contentId", String.valueOf(id)).put("playableId", id)
				.put("playbackUrl", base + "/stream/channel/" + id + ".m3u8");
	}

	/** The programmes of a channel overlapping [from, to): its programme list repeats from the epoch on. */
	List<JSONObject> airings(JSONObject ch, long from, long to) throws JSONException {
		return airings(ch, from, to, p -> true);
	}

	private List<JSONObject> airings(JSONObject ch, long from, long to, Predicate<JSONObject> which) throws JSONException {
		List<JSONObject> programs = list(ch.getJSONArray("programs")), l = new ArrayList<>();
		long cycle = 0;
		for (JSONObject p : programs)
			cycle += p.getInt("minutes") * MIN;
		for (long t = from / cycle * cycle; t < to;)
			for (int i = 0; i < programs.size() && t < to; i++) {
				long end = t + programs.get(i).getInt("minutes") * MIN;
				if (end > from && which.test(programs.get(i)))
					l.add(program(ch, programs.get(i), t, end));
				t = end;
			}
		return l;
	}

	private JSONObject program(JSONObject ch, JSONObject p, long start, long end) throws JSONException {
		int id = ch.getInt("channelId");
		boolean catchup = ch.optBoolean("catchupEnabled"), restart = ch.optBoolean("restartEnabled");
		JSONObject o = copy(p, "minutes", "show", "season", "episode").put("uri", C + "channel/" + id + "/program/" + start)
				.put("contentType", "TV_SCHEDULE").put("contentId", id + "-" + start).put("channelId", id).put("startDateTime", start)
				.put("endDateTime", end).put("catchupEnabled", catchup).put("restartEnabled", restart).put("adult", ch.optBoolean("adult"))
				.put("expiresDateTime", catchup ? end + tv.getInt("catchupDays") * DAY : 0);
		if (catchup || restart)
			o.put("playbackUrl", base + "/stream/channel/" + id + ".m3u8?start=" + start);
		if (p.has("show")) {
			JSONObject show = findShow(p.getString("show"));
			o.put("episodeTitle", show.getJSONArray("seasons").getJSONArray(p.getInt("season") - 1).getString(p.getInt("episode") - 1))
					.put("genre", show.optString("genre"));
			return pic(o, "show", show.getString("id"));
		}
		return pic(o, "channel", id);
	}

	/** Airings of a show (season and episode 0 = any) from the oldest catch-up up to the guide's end. */
	private JSONArray sources(JSONObject show, int season, int episode) throws JSONException {
		JSONArray l = new JSONArray();
		long now = System.currentTimeMillis();
		for (JSONObject ch : list(tv.getJSONArray("channels")))
			for (JSONObject p : airings(ch, now - tv.getInt("catchupDays") * DAY, horizon(), t -> show.optString("id").equals(t.optString("show"))
					&& (season == 0 || t.optInt("season") == season) && (episode == 0 || t.optInt("episode") == episode)))
				if (p.getLong("endDateTime") > now || p.getBoolean("catchupEnabled"))
					l.put(p);
		return l;
	}

	private JSONObject show(JSONObject show) throws JSONException {
		String uri = C + "show/" + show.getString("id");
		return pic(copy(show, "id", "seasons"), "show", show.getString("id")).put("uri", uri).put("contentType", "SHOW")
				.put("contentId", show.getString("id")).put("children", uri + "/seasons").put("sources", sources(show, 0, 0));
	}

	private JSONObject season(JSONObject show, int s) throws JSONException {
		String uri = C + "show/" + show.getString("id") + "/season/" + s;
		return pic(copy(show, "id", "seasons"), "show", show.getString("id")).put("uri", uri).put("contentType", "SEASON")
				.put("contentId", show.getString("id") + "-" + s).put("number", s).put("children", uri + "/episodes");
	}

	private JSONObject episode(JSONObject show, int s, int e) throws JSONException {
		String season = C + "show/" + show.getString("id") + "/season/" + s;
		JSONArray sources = sources(show, s, e), available = new JSONArray();
		boolean live = false, catchup = false;
		for (int i = 0; i < sources.length(); i++)
			if (sources.getJSONObject(i).getLong("endDateTime") > System.currentTimeMillis())
				live = true;
			else
				catchup = true;
		if (live)
			available.put("LIVE_TV");
		if (catchup)
			available.put("CATCHUP_TV");
		return pic(copy(show, "id", "seasons"), "show", show.getString("id")).put("uri", season + "/episode/" + e).put("contentType", "EPISODE")
				.put("contentId", show.getString("id") + "-" + s + "-" + e).put("number", e).put("seasonUri", season)
				.put("episodeTitle", show.getJSONArray("seasons").getJSONArray(s - 1).getString(e - 1)).put("availableSources", available)
				.put("sources", sources);
	}

	private JSONObject category(JSONObject c) throws JSONException {
		String uri = C + "vod/category/" + c.getString("id");
		return pic(copy(c, "id", "categories", "assets", "bundles"), "category", c.getString("id")).put("uri", uri)
				.put("contentType", "CATEGORY").put("contentId", c.getString("id")).put("children", uri + "/children");
	}

	/** Sub-categories first, then bundles and assets, as the app expects a page to be ordered. */
	private List<JSONObject> children(JSONObject c) throws JSONException {
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject sub : list(c.optJSONArray("categories")))
			l.add(category(sub));
		JSONArray b = c.optJSONArray("bundles");
		for (int i = 0; b != null && i < b.length(); i++)
			l.add(bundle(bundles.get(b.getString(i))));
		l.addAll(assetsOf(c.optJSONArray("assets")));
		return l;
	}

	private List<JSONObject> assetsOf(JSONArray ids) throws JSONException {
		List<JSONObject> l = new ArrayList<>();
		for (int i = 0; ids != null && i < ids.length(); i++)
			l.add(asset(assets.get(ids.getString(i))));
		return l;
	}

	JSONObject asset(JSONObject a) throws JSONException {
		String id = a.getString("id"), uri = C + "vod/asset/" + id;
		JSONObject o = pic(copy(a, "id", "trailer", "stars"), "asset", id).put("uri", uri).put("contentType", "ASSET").put("contentId", id)
				.put("playableId", a.getInt("id")).put("playbackUrl", base + "/stream/vod/" + id + ".m3u8");
		return a.optBoolean("trailer") ? o.put("trailer", uri + "/trailer") : o;
	}

	private JSONObject bundle(JSONObject b) throws JSONException {
		String id = b.getString("id"), uri = C + "vod/bundle/" + id;
		return pic(copy(b, "id", "assets"), "bundle", id).put("uri", uri).put("contentType", "BUNDLE").put("contentId", id)
				.put("playableId", b.getInt("id")).put("children", uri + "/children");
	}

	/** The bundles holding an asset, for the entitlement check. */
	List<String> bundlesOf(String assetUri) throws JSONException {
		List<String> l = new ArrayList<>();
		for (JSONObject b : bundles.values())
			for (int i = 0; i < b.getJSONArray("assets").length(); i++)
				if (assetUri.equals(C + "vod/asset/" + b.getJSONArray("assets").getString(i)))
					l.add(C + "vod/bundle/" + b.getString("id"));
		return l;
	}

	private List<JSONObject> search(String root, String text, long from, boolean catchup) throws JSONException {
		List<JSONObject> l = new ArrayList<>();
		if (root.equals("vod")) {
			for (JSONObject b : list(vod.getJSONArray("bundles")))
				if (b.getString("title").toLowerCase(Locale.US).contains(text))
					l.add(bundle(b));
			for (JSONObject a : list(vod.getJSONArray("assets")))
				if (a.getString("title").toLowerCase(Locale.US).contains(text))
					l.add(asset(a));
			return l;
		}
		for (JSONObject ch : list(tv.getJSONArray("channels")))
			if ((ch.getString("title") + " " + ch.getString("callSign")).toLowerCase(Locale.US).contains(text))
				l.add(channel(ch));
		for (JSONObject show : list(tv.getJSONArray("shows")))
			if (show.getString("title").toLowerCase(Locale.US).contains(text)) {
				l.add(show(show));
				for (int s = 1; s <= show.getJSONArray("seasons").length(); s++)
					l.add(season(show, s));
			}
		List<JSONObject> programs = new ArrayList<>();
		long now = System.currentTimeMillis();
		for (JSONObject ch : list(tv.getJSONArray("channels")))
			for (JSONObject p : airings(ch, catchup && ch.optBoolean("catchupEnabled") ? Math.min(from, now - tv.getInt("catchupDays") * DAY) : from, horizon()))
				if (p.getString("title").toLowerCase(Locale.US).contains(text))
					programs.add(p);
		programs.sort(Comparator.comparingLong(p -> p.optLong("startDateTime")));
		l.addAll(programs);
		return l;
	}

	/** "root": the best rated assets; an asset id: the best rated others of its genre. */
	private List<JSONObject> recommendations(String of) throws JSONException {
		JSONObject seen = assets.get(of);
		if (seen == null && !of.equals("root"))
			return null;
		List<JSONObject> rated = new ArrayList<>();
		for (JSONObject a : list(vod.getJSONArray("assets")))
			if (seen == null || a != seen && a.getString("genre").equals(seen.getString("genre")))
				rated.add(a);
		rated.sort(Comparator.comparingInt(a -> -a.optInt("stars")));
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject a : rated)
			l.add(asset(a));
		return l;
	}

	/** The promo list: {"uri","duration"} of each promoted asset. */
	List<JSONObject> promoted() throws JSONException {
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject p : list(vod.getJSONArray("promoted")))
			if (assets.containsKey(p.getString("asset")))
				l.add(new JSONObject().put("uri", C + "vod/asset/" + p.getString("asset")).put("duration", p.getInt("duration")));
		return l;
	}
}
