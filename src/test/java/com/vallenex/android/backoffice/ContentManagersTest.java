/*
 * Runs the content managers end to end against the servers StandIns starts, after a real login as
 * account 1001. Setup stores the device preferences and logs in. It then instantiates the VOD,
 * EPG, recommendations and search managers on a worker thread and waits for it. Teardown releases
 * every manager from the app's static registry, which outlives each test, and stops the servers.
 * The tests read the lineup and EPG pages, page through VOD categories and search results, fetch
 * recommendations and decode a channel logo, polling with await wherever work finishes on other
 * threads.
 */
package com.vallenex.android.backoffice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvList;
import com.vallenex.android.MultithreadedExecutor;
import com.vallenex.android.ItvRootObject;
import com.vallenex.android.SearchDataManager;
import com.vallenex.android.backoffice.recommendations.RecommendationsDataManager;
import com.vallenex.android.backoffice.session.DeviceFollowData;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.EpgPage;
import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.backoffice.vod.VodDataManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.itvfusion.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandIns;

/**
 * Live TV, VOD, search, recommendations and images through the content managers, after
 * a login to the edge stand-in as account 1001 (whose package has them all) and the managers
 * started as the main screen starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentManagersTest {
	/**
	 * One hour in milliseconds, the unit of the EPG times built from System.currentTimeMillis.
	 */
	private static final long HOUR = 3600000L;
	/**
	 * Supplies the edge port the session connects to; it is new for every test and stopped in
	 * logOut.
	 */
	private StandIns standIns;
	private Application app;

	@Before
	public void logInAndStartManagers() throws Exception {
		standIns = new StandIns();
		app = RuntimeEnvironment.getApplication();
		// DeviceFollowData reads the MAC from the app's private preferences, so it must be stored
		// before login.
		app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putString("MAC_ADDRESS", "02:00:00:00:10:01").commit();
		// The asset watched last, as MainActivity.showRecommendations stores it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("LAST_SEEN_ASSET_TITLE", "Amber Harbour").putInt("LAST_SEEN_ASSET_ID", 101).commit();
		// assertTrue stops the setup at once if the login is refused, before any manager is built.
		assertTrue(SessionDataManager.newInstance(app, "127.0.0.1", String.valueOf(standIns.edgePort), false, R.raw.edgekeystore)
				.login("1001", "rspass", SessionDataManager.UsernameType.ACCOUNT_ID, new DeviceFollowData(app)));
		final ItvFusionApp fusion = (ItvFusionApp) app;
		// MinervaActivity.instantiateEdgeDataManagers and MainActivity.onCreate / Initialize, off the main thread.
		Thread initialize = new Thread(() -> {
			try {
				VodDataManager.instantiate(SessionDataManager.getInstance(), fusion);
				EpgDataManager.instantiate(fusion);
				RecommendationsDataManager.instantiate(SessionDataManager.getInstance().getRecommendationsData(),
						app.getString(R.string.recommendations_title), app.getString(R.string.recommendation_for_last_seen), fusion);
				SearchDataManager.instantiate(fusion);
				// Comes last, after RecommendationsDataManager is registered, because it fetches
				// that manager from the registry.
				ItvFusionApp.getInstance(RecommendationsDataManager.class).initializeLastSeenAsset(app);
			} catch (InstantiationException e) {
				throw new IllegalStateException(e);
			}
		});
		initialize.start();
		// The join is bounded at 20 s. The assertion then checks that the chain got at least as
		// far as the search manager.
		initialize.join(20000);
		assertTrue(ItvFusionApp.isInstantiated(SearchDataManager.class));
	}

	@After
	public void logOut() {
		// ItvEdgeManager is released too, since login registered it; the next test logs in afresh.
		for (Class<? extends Singleton> c : Arrays.asList(EpgDataManager.class, VodDataManager.class,
				RecommendationsDataManager.class, SearchDataManager.class, ItvEdgeManager.class)) {
			ItvFusionApp.release(c);
		}
		standIns.stop();
	}

	@Test
	public void lineupAndAnEpgPageForATimeWindow() throws Exception {
		final EpgDataManager epg = ItvFusionApp.getInstance(EpgDataManager.class);
		// The parental lock is on at start, so the adult channel (Late Lounge) is left out.
		final TvChannel[] lineup = epg.getChannelLineup();
		assertEquals(Arrays.asList("Newsline", "Drama One", "Kids Zone", "Cinema Classic"), titles(Arrays.asList(lineup)));

		// The programme lists repeat every 3, 6, 2 hours from the epoch: at a 12-hour mark they all start anew.
		final long from = (System.currentTimeMillis() / (12 * HOUR) + 1) * 12 * HOUR;
		// Loads one hour (3600 s) for every channel on pool threads. The wait below ends once each
		// channel's last loaded start is an hour past from.
		epg.getMultithreadedEpgPage(0, lineup.length, from, 3600, lineup);
		await(() -> {
			for (int i = 0; i < lineup.length; i++)
				if (epg.getLastProgramStartTime(i) < from + HOUR)
					return false;
			return true;
		});
		EpgPage page = epg.optEpgPage(0, lineup.length, from, 3600, lineup);
		assertEquals(Arrays.asList("Headlines", "Weather Watch", "Business Today"), titles(page.getChannelWithIndex(0)));
		assertEquals(Arrays.asList("Harbour Lights"), titles(page.getChannelWithIndex(1)));
		assertEquals(Arrays.asList("Cartoon Club", "Puzzle Pals"), titles(page.getChannelWithIndex(2)));
		// A time inside a programme finds that programme: from + 35 min lies in Weather Watch,
		// which starts at from + 30 min and lasts 600 s, ten minutes.
		TvProgram weather = page.getProgram(0, from + 35 * 60000L);
		assertEquals(from + 30 * 60000L, weather.getStartDateTime());
		assertEquals(600, weather.getDuration());
		// The programme links back to the very channel object in the lineup.
		assertEquals(lineup[0], weather.getChannel());
	}

	@Test
	public void lineupWithoutTheUnplayableChannelAfterTheLockedLineupWasShown() throws Exception {
		EpgDataManager epg = ItvFusionApp.getInstance(EpgDataManager.class);
		// A static switch of ItvCommonObject. It is set before the check so that the
		// transcoder-only channel counts as unplayable.
		ItvCommonObject.setTranscoderAvailable(false);
		// Four channels, the same lineup the first test sees.
		assertEquals(4, epg.getChannelLineup().length);
		// Cinema Classic plays only through a transcoder, and there is none.
		assertEquals(1, epg.deleteNonPlayableChannels());
		assertEquals(Arrays.asList("Newsline", "Drama One", "Kids Zone"), titles(Arrays.asList(epg.getChannelLineup())));
	}

	@Test
	public void bulkGetQueuedWhileTheLineupIsRestoredDoesNotCrash() throws Exception {
		final EpgDataManager epg = ItvFusionApp.getInstance(EpgDataManager.class);
		final TvChannel[] lineup = epg.getChannelLineup();
		// The next full hour after now; e.g. 10.3 h past the epoch gives 11 h.
		final long from = (System.currentTimeMillis() / HOUR + 1) * HOUR;
		// An anonymous subclass whose only purpose is to reach MultithreadedExecutor's
		// EXECUTOR_POOL field.
		final ThreadPoolExecutor pool = new MultithreadedExecutor() {
			ThreadPoolExecutor pool() { return EXECUTOR_POOL; }
		}.pool();
		epg.getMultithreadedEpgPage(0, 1, from, 3600, lineup);
		// The pool is idle once every submitted task has completed, so the blocking tasks below
		// occupy every thread.
		await(() -> pool.getCompletedTaskCount() == pool.getTaskCount());
		// The pool's three threads wait, so the bulk get of the programmes collected is queued.
		final CountDownLatch hold = new CountDownLatch(1);
		for (int i = 0; i < 3; i++)
			pool.execute(() -> { try { hold.await(); } catch (InterruptedException e) { } });
		final Throwable[] crash = new Throwable[1];
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// The handler keeps the last uncaught exception from any thread. The old handler is
		// restored in finally so later tests are unaffected.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
		try {
			// This request, for ItvTvAssetObject programmes, queues behind the blocked tasks, and
			// the lineup is restored before it can run.
			epg.getMultithreadedEpgPage(0, 1, from, 3600, lineup, ItvTvAssetObject.class);
			epg.restoreChannelLineup();
			hold.countDown();
			await(() -> pool.getCompletedTaskCount() == pool.getTaskCount());
			// The counts can match before a thread that threw has reached the handler; the pause
			// leaves time for that.
			Thread.sleep(200);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		assertEquals(null, crash[0]);
	}

	@Test
	public void vodCategoryPageAndTheNextPageEndingIt() throws Exception {
		VodDataManager vod = ItvFusionApp.getInstance(VodDataManager.class);
		CommonInfo[] roots = vod.getAllRootCategories();
		assertEquals(Arrays.asList("Movies", "Documentaries", "Kids", "Library"), titles(Arrays.asList(roots)));

		// Movies: sub-categories first, then its bundle.
		vod.loadSubCategory(roots[0]);
		assertEquals(Arrays.asList("Drama", "Comedy", "Action"), titles(vod.getAllSubCategories(roots[0])));
		assertEquals(Arrays.asList("Comedy Weekend Pack"), titles(vod.getCategoryPlayables(roots[0], true)));
		assertTrue(vod.isEndOfCategoryReached(roots[0]));

		// Library: 62 assets, a full page of 50 and then the last 12.
		CommonInfo library = roots[3];
		vod.loadSubCategory(library);
		assertEquals(50, vod.getCategory(library, true).size());
		assertFalse(vod.isEndOfCategoryReached(library));
		// getNextPage returns only the new items, while the category now holds all 62: 50 + 12.
		ItvList<CommonInfo> next = vod.getNextPage(library);
		assertEquals(12, next.size());
		assertTrue(vod.isEndOfCategoryReached(library));
		assertEquals(62, vod.getCategory(library, true).size());
		// The last item of the final page, index 11, is an ASSET.
		assertEquals(ItvObjectType.ASSET, next.get(11).getType());
	}

	@Test
	public void searchFindsVodAndLiveTvAndNothingForANonsenseQuery() throws Exception {
		SearchDataManager search = ItvFusionApp.getInstance(SearchDataManager.class);
		// Results are kept per root, so VOD and live TV are read separately.
		ItvRootObject vodRoot = ItvFusionApp.getInstance(VodDataManager.class).getRoot();
		ItvRootObject liveRoot = ItvFusionApp.getInstance(EpgDataManager.class).getRoot();

		search.search("harbour");
		assertEquals(Arrays.asList("Amber Harbour", "Frozen Harbour", "Broken Harbour", "Last Harbour", "Distant Harbour"),
				titles(search.getSearchResults(vodRoot)));
		List<CommonInfo> live = search.getSearchResults(liveRoot);
		// Live TV results come in this order: the show, its two seasons, then an airing that
		// resolves to its channel.
		assertEquals(ItvObjectType.SHOW, live.get(0).getType());
		assertEquals("Harbour Lights", live.get(0).getTitle());
		assertEquals(ItvObjectType.SEASON, live.get(1).getType());
		assertEquals(ItvObjectType.SEASON, live.get(2).getType());
		TvProgram airing = (TvProgram) live.get(3);
		assertEquals("Harbour Lights", airing.getTitle());
		assertEquals("Drama One", airing.getChannel().getTitle());

		// A new query replaces the earlier results: both roots end up empty, and live TV has no
		// further page.
		search.search("zzzz");
		assertTrue(search.isEmpty(vodRoot));
		assertTrue(search.isEmpty(liveRoot));
		assertTrue(search.isEndOfResultsReached(liveRoot));
	}

	/** After a search on every searchable root, a paging reset starts each root at its first page. */
	@Test
	public void searchPagingResetStartsEveryRootAnew() throws Exception {
		// Resets first, so pages left over from earlier searches cannot shift the first page.
		ItvEdgeManager edge = ItvFusionApp.getInstance(ItvEdgeManager.class);
		edge.resetPagingForSearch();
		ItvList<ItvRootObject> roots = edge.getRootSearchables();
		String first = null;
		// After the loop, first holds the contentType of the first item on the last root's first
		// page.
		for (ItvRootObject root : roots)
			first = edge.getNextSearchPage("harbour", root).getJSONObject(0).getString("contentType");
		edge.resetPagingForSearch();
		// The same root is asked again after the reset; its page must start over, so the first
		// item's contentType matches.
		assertEquals(first, edge.getNextSearchPage("harbour", roots.get(roots.size() - 1)).getJSONObject(0).getString("contentType"));
	}

	@Test
	public void recommendationsAndTheLastSeenAsset() throws Exception {
		RecommendationsDataManager reco = ItvFusionApp.getInstance(RecommendationsDataManager.class);
		// The root is loaded before it is read, as in the other category tests.
		CommonInfo root = reco.getVodRecommendationsRoot();
		reco.loadSubCategory(root);
		ItvList<CommonInfo> shown = reco.getCategory(root, true);
		// First the category of the asset watched last, then the best rated assets.
		assertEquals("Because you watched Amber Harbour", shown.get(0).getTitle());
		// Indices 1 and 2 are the two items after the last-seen category.
		assertEquals(Arrays.asList("Broken Bridge", "Frozen Tide"), titles(shown.subList(1, 3)));

		// Index 0 of the sub-categories is the last-seen category, built from the asset stored in
		// setup.
		CommonInfo lastSeen = reco.getAllSubCategories(root).get(0);
		reco.loadSubCategory(lastSeen);
		ItvList<? extends CommonInfo> alike = reco.getCategoryPlayables(lastSeen, true);
		// Twelve assets of the watched asset's genre, never the watched asset itself.
		assertEquals(12, alike.size());
		for (CommonInfo asset : alike) {
			assertEquals("Drama", ((ItvCommonObject) asset).getGenre());
			assertFalse("Amber Harbour".equals(asset.getTitle()));
		}
	}

	@Test
	public void channelLogoDecodedAsABitmap() throws Exception {
		EpgDataManager epg = ItvFusionApp.getInstance(EpgDataManager.class);
		final Object[] logo = new Object[1];
		// Replies are posted to the main looper; the callback stores msg.obj and consumes the
		// message.
		Handler handler = new Handler(Looper.getMainLooper(), msg -> {
			logo[0] = msg.obj;
			return true;
		});
		// 80 x 60 is the requested size, while the result asserted below has the PNG's own 32 x
		// 18.
		epg.getBitmap(epg.getChannelLineup()[0], 80, 60, handler.obtainMessage());
		await(() -> {
			// Robolectric's main looper runs posted messages only when idled, so each poll idles
			// it first.
			shadowOf(Looper.getMainLooper()).idle();
			return logo[0] != null;
		});
		// The stand-in's logo of channel 1 is a 32 x 18 PNG.
		Bitmap bitmap = (Bitmap) logo[0];
		assertEquals(32, bitmap.getWidth());
		assertEquals(18, bitmap.getHeight());
		// and kept in the external pictures folder, where the next launch looks first
		assertEquals(1, app.getExternalFilesDir(Environment.DIRECTORY_PICTURES).list().length);
	}

	/**
	 * Titles in list order, so whole lists can be compared in one assertion.
	 */
	private static List<String> titles(List<? extends CommonInfo> items) {
		List<String> titles = new ArrayList<String>();
		for (CommonInfo item : items)
			titles.add(item.getTitle());
		return titles;
	}

	/**
	 * Polls every 20 ms until the condition holds; after 20 s the test fails rather than hanging.
	 */
	private static void await(Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(20))
			if (System.currentTimeMillis() > end)
				fail("not within 20 s");
	}
}
