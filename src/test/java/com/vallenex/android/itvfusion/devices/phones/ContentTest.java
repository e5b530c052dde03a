/*
 * Phone tests that walk the VOD catalogue, asset details, playback, purchase, search, a show's
 * airings and a recording. Each test logs in through the base class and then drives screens with
 * small helpers. open() waits until a title appears in a list and taps its first row. details()
 * waits until a details page shows either Play or Purchase. search() submits a query through the
 * action-bar SearchView and returns the list of the page tagged SEARCH. Most pages fill
 * asynchronously, so every assertion on loaded data comes after a waitFor on the condition it
 * needs.
 */
package com.vallenex.android.itvfusion.devices.phones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.adapters.VodListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Content on the phone: the VOD catalogue, details and playing from them, the refused
 * purchase, search, a series and a recording.
 */
public class ContentTest extends PhoneTestBase {

	@Test
	public void vodCatalogueDrillsDownAndLoadsMoreWhileScrolling() {
		MainActivity main = logIn();
		ListView roots = list(openHomeRow(main, "Movies & More"));
		assertEquals(Arrays.asList("Recommended", "Movies", "Documentaries", "Kids", "Library"), titles(roots));
		ListView movies = list(open(main, roots, "Movies"));
		// The category list starts empty and fills asynchronously, so the titles are read only
		// after it has rows.
		waitFor("the Movies category", () -> movies.getCount() > 0);
		assertEquals(Arrays.asList("Drama", "Comedy", "Action", "Comedy Weekend Pack"), titles(movies));

		// Back closes the Movies page, so the roots list is on top again before Library is opened.
		main.onBackPressed();
		ListView library = list(open(main, roots, "Library"));
		waitFor("the first page", () -> library.getCount() > 0);
		// The first page of Library holds 50 rows.
		assertEquals(50, library.getCount());
		layout(library);
		// Selecting the last row and laying out again brings the end of the list on screen, which
		// makes it ask for the next page. A total of 62 means that page added 12 rows.
		library.setSelection(library.getCount() - 1);
		layout(library);
		waitFor("the next page", () -> library.getCount() == 62);
	}

	/** With branding off (no branding manager), the catalogue's root rows still show. */
	@Test
	public void catalogueRootRowShowsWithoutBranding() {
		MainActivity main = logIn();
		ListView roots = list(openHomeRow(main, "Movies & More"));
		// The branding manager is released only after the roots are loaded, so the rows exist and
		// the adapter below is built with no branding in place.
		ItvFusionApp.release(BrandingDataManager.class);
		List<CommonInfo> items = new ArrayList<CommonInfo>();
		for (int i = 0; i < roots.getCount(); i++) {
			items.add((CommonInfo) roots.getItemAtPosition(i));
		}
		// The rows are copied out of the list so that a new adapter can be built from them.
		// Position 1 must render as "Movies", matching the order checked in the first test.
		View movies = new VodListAdapter<CommonInfo>(main, R.layout.search_phone_asset, items, null).getView(1, null, roots);
		assertEquals("Movies", ((TextView) movies.findViewById(R.id.vod_phone_asset_title)).getText().toString());
	}

	@Test
	public void detailsOfAnAssetShowItAndPlayItFullScreenUntilBack() {
		MainActivity main = logIn();
		ListView drama = movies(main, "Drama");
		View details = details(open(main, drama, "Amber Harbour"));
		assertEquals("A fisherman's daughter reopens the lighthouse.", ((TextView) details.findViewById(R.id.details_description)).getText().toString());
		assertEquals(View.GONE, details.findViewById(R.id.details_purchase).getVisibility());
		details.findViewById(R.id.details_play).performClick();
		waitFor("the asset to play", () -> (standIns.edgeAddress() + "/stream/vod/101.m3u8").equals(videoUrl(main)));
		assertEquals("/api/content/vod/asset/101", main.getCurrentPlayback().getUri());
		// An invisible fragment holder is how full-screen playback shows on the phone.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.main_fragment_holder).getVisibility());

		// Back leaves the full-screen player for the details again.
		main.onBackPressed();
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_fragment_holder).getVisibility());
		// The very same view object must come back, so the details fragment is shown again rather
		// than rebuilt.
		assertEquals(details, top(main).getView());
		assertEquals(null, main.getCurrentPlayback());
	}

	/** A VOD stopped part-way is bookmarked on the edge and plays on from there the next time. */
	@Test
	public void stoppedAssetPlaysOnFromItsBookmark() {
		MainActivity main = logIn();
		ListView drama = movies(main, "Drama");
		details(open(main, drama, "Amber Harbour")).findViewById(R.id.details_play).performClick();
		waitFor("the asset to play", () -> main.getCurrentPlayback() != null);
		// 75000 ms is the position the test expects to see bookmarked as 75 seconds.
		video(main).seekTo(75000);
		main.onBackPressed();
		// (Robolectric's VideoView keeps the last position; a new medium starts at 0)
		video(main).seekTo(0);
		// The bookmark is sent on AsyncTask's shared pool, so the test waits until that pool has
		// no running task and nothing queued.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		waitFor("the bookmark to be sent", () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());

		// The first Back only left the player for the details; this second one returns to the
		// Drama list so the asset can be opened afresh.
		main.onBackPressed();
		details(open(main, drama, "Amber Harbour")).findViewById(R.id.details_play).performClick();
		waitFor("the asset to play again", () -> main.getCurrentPlayback() != null);
		// The bookmark is held in seconds and the player seeks in milliseconds: 75 becomes 75 ×
		// 1000 = 75000.
		assertEquals(75, ((Playable) main.getCurrentPlayback()).getPosition());
		assertEquals(75000, video(main).getCurrentPosition());
	}

	/**
	 * Billing answers unpaid until the back office has the payment.
	 */
	@Test
	public void purchaseIsRefusedUntilPaid() {
		MainActivity main = logIn();
		ListView comedy = movies(main, "Comedy");
		View details = details(open(main, comedy, "Silent Letters"));
		// An unpaid asset hides Play until the purchase succeeds.
		assertEquals(View.GONE, details.findViewById(R.id.details_play).getVisibility());
		details.findViewById(R.id.details_purchase).performClick();
		// The refusal arrives as a toast after an asynchronous call, so the test polls for any
		// toast before comparing its text.
		waitFor("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(main.getString(R.string.purchase_failed), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, details.findViewById(R.id.details_play).getVisibility());

		standIns.edge.markPaid("1001", "/api/content/vod/asset/102");
		details.findViewById(R.id.details_purchase).performClick();
		waitFor("the play button", () -> details.findViewById(R.id.details_play).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, details.findViewById(R.id.details_purchase).getVisibility());
	}

	@Test
	public void searchListsTheHitsOrSaysThereAreNone() {
		MainActivity main = logIn();
		ListView hits = search(main, "harbour");
		assertEquals("Search: harbour", main.getActionBar().getTitle());
		List<String> found = new ArrayList<String>();
		// Only the first four hits are compared, as title plus type: two assets, then the show and
		// its season.
		for (int i = 0; i < 4; i++) {
			found.add(((CommonInfo) hits.getItemAtPosition(i)).getTitle() + " " + ((CommonInfo) hits.getItemAtPosition(i)).getType());
		}
		assertEquals(Arrays.asList("Amber Harbour ASSET", "Frozen Harbour ASSET", "Harbour Lights SHOW", "Harbour Lights SEASON"), found);
		assertEquals(View.GONE, top(main).getView().findViewById(R.id.vod_expanded_single_gallery_no_results).getVisibility());

		main.onBackPressed();
		// After Back a fresh search is run. "zzzz" matches nothing and leaves no rows, so the
		// no-results view shows.
		assertEquals(0, search(main, "zzzz").getCount());
		assertEquals(View.VISIBLE, top(main).getView().findViewById(R.id.vod_expanded_single_gallery_no_results).getVisibility());
	}

	/** The loading row at the foot of the hits takes no tap (the list asks isEnabled before a click). */
	@Test
	public void loadingRowTakesNoTap() {
		MainActivity main = logIn();
		ListView hits = search(main, "e");
		// The single footer is the loading row, and it is the last position of the list.
		assertEquals(1, hits.getFooterViewsCount());
		// isEnabled is false for that position, so the list turns a tap on it into no click.
		assertFalse(hits.getAdapter().isEnabled(hits.getCount() - 1));
	}

	/** A next page cut off by a pause is loaded once the search page is back. */
	@Test
	public void nextPageStoppedByAPauseLoadsOnResume() {
		MainActivity main = logIn();
		ListView hits = search(main, "e");
		int first = hits.getCount();
		// (a list tall enough to show every row asks for the next page)
		withTasksHeld(() -> {
			showAll(hits);
			mainController.pause();
		});
		idle();
		// After all pending work has run, an unchanged count shows that the request cut off by the
		// pause added nothing.
		assertEquals(first, hits.getCount());
		mainController.resume();
		// The list is laid out again after resume so it can ask once more; the count must then
		// grow.
		showAll(hits);
		waitFor("the next page", () -> hits.getCount() > first);
	}

	private static void showAll(ListView list) {
		// Exact specs of 480 by 40000 pixels make the list tall enough to lay out its last row.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 40000);
	}

	/**
	 * A show lists its airings; a past one opens its details and plays as catch-up, then its
	 * channel.
	 */
	@Test
	public void showListsItsAiringsAndAPastOnePlaysThenItsChannel() {
		MainActivity main = logIn();
		Fragment show = open(main, search(main, "harbour"), "Harbour Lights");
		// The airings list is the first child of the page's content holder and gets its adapter
		// only once the airings load.
		ExpandableListView airings = (ExpandableListView) ((ViewGroup) show.getView().findViewById(R.id.fragment_content)).getChildAt(0);
		waitFor("the airings", () -> airings.getExpandableListAdapter() != null);
		ExpandableListAdapter adapter = airings.getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			CommonInfo airing = (CommonInfo) adapter.getGroup(g);
			assertEquals("Harbour Lights", airing.getTitle());
			// The URI is passed as the failure message, so a mismatch names the offending airing.
			assertTrue(airing.getUri(), airing.getUri().startsWith("/api/content/channel/2/program/"));
		}
		View first = adapter.getGroupView(0, false, null, airings);
		// A group row's title reads channel number, then call sign.
		assertEquals("2 | DRAMA", ((TextView) first.findViewById(R.id.title)).getText().toString());
		// A click on group 0 opens that airing's details, which top() then returns.
		airings.performItemClick(first, 0, 0);
		View details = details(top(main));
		details.findViewById(R.id.details_play).performClick();
		waitFor("the catch-up to play", () -> videoUrl(main) != null);
		// A catch-up stream is the channel's stream with a start= query.
		assertTrue(videoUrl(main), videoUrl(main).startsWith(standIns.edgeAddress() + "/stream/channel/2.m3u8?start="));

		// At its end the channel it aired on plays live.
		shadowOf(video(main)).getOnCompletionListener().onCompletion(null);
		waitFor("the channel to play", () -> (standIns.edgeAddress() + "/stream/channel/2.m3u8").equals(videoUrl(main)));
	}

	@Test
	public void recordingFoundBySearchPlays() {
		MainActivity main = logIn();
		ListView hits = search(main, "news");
		int row = 0;
		// The recording is found by its URI rather than by position, because its row among the
		// hits is not fixed.
		while (!"/rs/recording/1".equals(((CommonInfo) hits.getItemAtPosition(row)).getUri())) {
			row++;
		}
		View details = details(click(main, hits, row));
		assertEquals("The news of the day.", ((TextView) details.findViewById(R.id.details_description)).getText().toString());
		details.findViewById(R.id.details_play).performClick();
		waitFor("the recording to play", () -> "http://127.0.0.1/media/rec1.m3u8".equals(videoUrl(main)));
	}

	/**
	 * Submits a query in the action-bar search and returns the result list.
	 */
	private static ListView search(MainActivity main, String query) {
		// The search menu item puts a SearchView into the action bar's custom view; setQuery with
		// true also submits the query.
		main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(R.id.menu_search));
		((SearchView) main.getActionBar().getCustomView()).setQuery(query, true);
		// The search page counts as ready only once the fragment tagged SEARCH exists and has
		// created its view.
		waitFor("the search page", () -> main.getFragmentManager().findFragmentByTag("SEARCH") != null
				&& main.getFragmentManager().findFragmentByTag("SEARCH").getView() != null);
		return list(top(main));
	}

	/** The list of a genre of the Movies category. */
	private static ListView movies(MainActivity main, String genre) {
		// Home row, then the Movies category, then the genre: each open() waits for its title
		// before tapping.
		return list(open(main, list(open(main, list(openHomeRow(main, "Movies & More")), "Movies")), genre));
	}

	private static ListView list(Fragment page) {
		return (ListView) page.getView().findViewById(R.id.vod_content_phone_list);
	}

	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			// (the search footer has no item)
			if (list.getItemAtPosition(i) != null) {
				titles.add(((CommonInfo) list.getItemAtPosition(i)).getTitle());
			}
		}
		return titles;
	}

	/**
	 * Taps the first row of that title, once loaded, and returns the page it opens.
	 */
	private static Fragment open(MainActivity main, ListView list, String title) {
		waitFor(title, () -> titles(list).contains(title));
		// indexOf gives the first row with that title, so any later duplicate title is never
		// tapped.
		return click(main, list, titles(list).indexOf(title));
	}

	private static Fragment click(MainActivity main, ListView list, int row) {
		// A fresh row view is made for the click, and the row number also serves as the item id.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		return top(main);
	}

	/**
	 * The content of a details page, once its details have loaded.
	 */
	private static View details(Fragment page) {
		View content = page.getView();
		// Either Play or Purchase becoming visible marks the details as loaded, which covers both
		// paid and unpaid assets.
		waitFor("the details", () -> content.findViewById(R.id.details_play).getVisibility() == View.VISIBLE
				|| content.findViewById(R.id.details_purchase).getVisibility() == View.VISIBLE);
		return content;
	}
}
