/*
 * Robolectric tests that drive the tablet main screen's catalogue tabs through helpers inherited
 * from TabletTestBase. Each test logs in, selects an action-bar tab or category, and waits with
 * await until the expected number of HorizontalGallery rows has data. It then taps items to open
 * preview dialogs and checks titles, visibility and what plays. The tests share the base class's
 * main activity, standIns and the static ItvEdgeManager.PURCHASE_ALLOWED flag, which one test sets
 * and always resets in a finally block. The last tests need no login: they build a bare
 * HorizontalGallery over the small Tiles adapter to check scrolling, padding and shrinking data
 * without the server.
 */
package com.vallenex.android.itvfusion.devices.tablets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.VideoView;

import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.tv.ItvProgramObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.tablets.adapters.MinervaArrayAdapter;
import com.vallenex.android.itvfusion.devices.tablets.adapters.MultipleEpisodesAdapter;
import com.vallenex.android.itvfusion.devices.tablets.adapters.SearchResultsAdapter;
import com.vallenex.android.itvfusion.devices.tablets.views.HorizontalGallery;
import com.vallenex.android.remotescheduler.ItvRecordingObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The On Demand, Search and Recordings tabs and the previews they open.
 */
public class TabletCatalogueTest extends TabletTestBase {

	/**
	 * Reads every adapter item as CommonInfo and keeps its title, so the list follows adapter
	 * order; an item of another type fails the cast.
	 */
	private static List<String> titles(HorizontalGallery gallery) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < gallery.getAdapter().getCount(); i++) {
			titles.add(((CommonInfo) gallery.getAdapter().getItem(i)).getTitle());
		}
		return titles;
	}

	/** Opens a tab and waits for its first galleries. */
	private void openTab(int position, int galleries) {
		// The wait ends only once the row count equals the given number exactly, so callers must
		// pass the count the tab finally settles on.
		main.getActionBar().getTabAt(position).select();
		await(galleries + " galleries", () -> galleries().size() == galleries);
	}

	/**
	 * Clicks every strip entry whose title matches, since the loop does not stop at the first
	 * match; with no match nothing is clicked and the wait below times out.
	 */
	private void openCategory(String title, int galleries) {
		ViewGroup strip = main.findViewById(R.id.vod_categories_holder);
		for (int i = 0; i < strip.getChildCount(); i++) {
			if (((TextView) strip.getChildAt(i).findViewById(R.id.vod_category_title)).getText().toString().equals(title)) {
				strip.getChildAt(i).performClick();
			}
		}
		// The first row must also have items, so the wait does not end on rows that are still
		// empty.
		await(title + " with " + galleries + " galleries", () -> galleries().size() == galleries && galleries().get(0).getAdapter().getCount() > 0);
	}

	/**
	 * Scrolling and tapping depend on the gallery's measured size, so this waits until it has a
	 * width before handing it back.
	 */
	private HorizontalGallery gallery(int index) {
		HorizontalGallery gallery = galleries().get(index);
		await("the gallery laid out", () -> gallery.getWidth() > 0);
		return gallery;
	}

	@Test
	public void onDemandShowsGalleriesPagesOnAndDrillsDownAndBack() {
		logIn("1001", "rspass");
		openTab(1, 4);
		ViewGroup strip = main.findViewById(R.id.vod_categories_holder);
		List<String> categories = new ArrayList<String>();
		for (int i = 0; i < strip.getChildCount(); i++) {
			categories.add(((TextView) strip.getChildAt(i).findViewById(R.id.vod_category_title)).getText().toString());
		}
		assertEquals(List.of("Recommended", "Movies", "Documentaries", "Kids", "Library"), categories);
		// Child 1, Movies, is the category selected when the tab opens, not Recommended at index
		// 0.
		assertTrue(strip.getChildAt(1).isSelected());
		// Movies: its bundle, then a row for each sub-category
		assertEquals(List.of("Comedy Weekend Pack"), titles(galleries().get(0)));
		assertEquals(13, galleries().get(1).getAdapter().getCount());
		assertEquals("Action Classics", titles(galleries().get(3)).get(0));

		// a sub-category's own sub-category opens one level down; back returns
		tapItem(gallery(3), 0);
		// A back-stack entry count of 1 shows that the drill-down pushed one fragment over the
		// Movies view.
		await("Action Classics opened", () -> main.getFragmentManager().getBackStackEntryCount() == 1 && galleries().size() == 1
				&& galleries().get(0).getAdapter().getCount() > 0);
		assertEquals(List.of("Crimson Horizon", "Iron Bridge", "Distant Harbour"), titles(galleries().get(0)));
		main.onBackPressed();
		await("back at Movies", () -> main.getFragmentManager().getBackStackEntryCount() == 0 && galleries().size() == 4);

		// the library has 62 assets: a page of 50, and the rest as the gallery nears its end
		openCategory("Library", 1);
		HorizontalGallery library = gallery(0);
		assertEquals(50, library.getAdapter().getCount());
		// Steps right 50 px at a time up to the x of item 40 and idles the main looper after each
		// step, so the gallery's scroll handling runs as it would on screen; nearing the end asks
		// for the next page, and 50 + 12 gives the 62 checked below.
		for (int x = 0; x <= ((MinervaArrayAdapter<?>) library.getAdapter()).getChildPositionX(40); x += 50) {
			library.scrollTo(x, 0);
			shadowOf(Looper.getMainLooper()).idle();
		}
		await("the next page", () -> library.getAdapter().getCount() == 62);
		assertEquals("Silent Bridge", titles(library).get(61));
	}

	@Test
	public void aGalleryWhosePageFailedAsksAgain() {
		logIn("1001", "rspass");
		openTab(1, 4);
		openCategory("Library", 1);
		HorizontalGallery library = gallery(0);
		// From here requests to standIns.edge fail, so the next page cannot load.
		standIns.edge.stop();
		// scrolled on until the next page is asked for, which fails
		int x = 0;
		// The do-while scrolls at least once; it stops when the loading tag turns TRUE or when x
		// reaches item 49's position, whichever comes first.
		do {
			shadowOf(Looper.getMainLooper()).idle();
			library.scrollTo(x += 50, 0);
		} while (!Boolean.TRUE.equals(library.getTag(R.id.vod_category_loading)) && x < ((MinervaArrayAdapter<?>) library.getAdapter()).getChildPositionX(49));
		// If the loop stopped at the position bound without a request, the tag is not TRUE and
		// this fails.
		assertEquals(Boolean.TRUE, library.getTag(R.id.vod_category_loading));
		// After the failure the tag goes back to FALSE rather than staying TRUE, and the count
		// stays at the first page's 50.
		await("the failed page no longer loading", () -> Boolean.FALSE.equals(library.getTag(R.id.vod_category_loading)));
		assertEquals(50, library.getAdapter().getCount());
	}

	@Test
	public void aPricedAssetIsBoughtOnlyWhereAllowedAndOnlyOncePaid() {
		logIn("1001", "rspass");
		openTab(1, 4);
		// a tablet gets no boot parameters: priced content is neither offered for sale nor played
		tapItem(gallery(2), 0);
		Dialog preview = preview();
		assertEquals("Silent Letters", text(preview, R.id.preview_title));
		assertEquals(View.GONE, preview.findViewById(R.id.preview_purchase).getVisibility());
		assertEquals(View.GONE, preview.findViewById(R.id.preview_play).getVisibility());
		// leaving the main screen closes its preview
		mainController.pause().resume();
		assertFalse(preview.isShowing());

		// The flag is static and so lives across tests, which is why the finally block sets it
		// back.
		ItvEdgeManager.PURCHASE_ALLOWED = true;
		try {
			tapItem(gallery(2), 0);
			preview = preview();
			preview.findViewById(R.id.preview_purchase).performClick();
			// The first purchase is refused because the account has not yet paid for the asset.
			await("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
			assertEquals(main.getString(R.string.purchase_failed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			assertEquals(View.GONE, preview.findViewById(R.id.preview_play).getVisibility());

			// Marks asset 102 as paid for account 1001, so the second tap on purchase succeeds.
			standIns.edge.markPaid("1001", "/api/content/vod/asset/102");
			preview.findViewById(R.id.preview_purchase).performClick();
			// preview is reassigned above, so the lambda needs this effectively final copy.
			Dialog bought = preview;
			await("Play once paid", () -> bought.findViewById(R.id.preview_play).getVisibility() == View.VISIBLE);
			assertEquals(View.GONE, preview.findViewById(R.id.preview_purchase).getVisibility());
		} finally {
			ItvEdgeManager.PURCHASE_ALLOWED = false;
		}
	}

	@Test
	public void aFreeAssetWatchedPastTheThresholdAddsItsRecommendations() {
		logIn("1001", "rspass");
		openTab(1, 4);
		tapItem(gallery(1), 0);
		Dialog preview = preview();
		assertEquals("Amber Harbour", text(preview, R.id.preview_title));
		// an asset has no start time to show
		assertEquals("80 min | Drama | 1995 | PG", text(preview, R.id.preview_info));
		preview.findViewById(R.id.preview_play).performClick();
		await("the asset playing", () -> playing().endsWith("/stream/vod/101.m3u8"));
		// six minutes in: past the five the account sets
		((VideoView) ((ViewGroup) main.findViewById(R.id.main_player_holder)).getChildAt(0)).seekTo(360000);

		// Recommended now has two rows: the general recommendations and one row for the watched
		// asset.
		openCategory("Recommended", 2);
		await("the row for the asset", () -> galleries().get(1).getAdapter().getCount() > 0);
		assertEquals(List.of("Broken Bridge", "Frozen Tide", "Amber Road"), titles(galleries().get(0)).subList(0, 3));
		TextView row = ((View) galleries().get(1).getParent()).findViewById(R.id.vod_expanded_single_gallery_title);
		assertEquals("Because you watched Amber Harbour", row.getText().toString());
		assertEquals(12, galleries().get(1).getAdapter().getCount());
		// The row leaves out the asset that caused it.
		assertFalse(titles(galleries().get(1)).contains("Amber Harbour"));
		assertTrue(titles(galleries().get(1)).contains("Hidden Road"));
	}

	@Test
	public void theSearchTabSearchesEveryProviderAndTellsWhenNothingIsFound() {
		logIn("1001", "rspass");
		// The tab is selected directly and not through openTab, because Search has no galleries
		// until a query is submitted.
		main.getActionBar().getTabAt(3).select();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(main.getString(R.string.submit_query), searchTitle());

		((SearchView) main.findViewById(R.id.search_query)).setQuery("harbour", true);
		await("three result rows", () -> galleries().size() == 3);
		assertEquals("Results for \"harbour\"", searchTitle());
		assertEquals(List.of("Amber Harbour", "Frozen Harbour", "Broken Harbour", "Last Harbour", "Distant Harbour"), titles(galleries().get(0)));
		CommonInfo show = (CommonInfo) galleries().get(1).getAdapter().getItem(0);
		// The second row mixes types: a show at 0, its season at 1, and at 3 a TV_SCHEDULE item.
		assertEquals(ItvObjectType.SHOW, show.getType());
		assertEquals("Harbour Lights", show.getTitle());
		assertEquals(ItvObjectType.SEASON, ((CommonInfo) galleries().get(1).getAdapter().getItem(1)).getType());
		assertEquals(ItvObjectType.TV_SCHEDULE, ((CommonInfo) galleries().get(1).getAdapter().getItem(3)).getType());
		assertFalse(noResults(0));
		// For this query only the third row is empty and shows its no-results view.
		assertTrue(noResults(2));

		((SearchView) main.findViewById(R.id.search_query)).setQuery("zzzz", true);
		// The rows stay at three, so the empty first row is what shows that the new answer
		// arrived.
		await("empty rows", () -> galleries().size() == 3 && galleries().get(0).getAdapter().getCount() == 0);
		assertTrue(noResults(0) && noResults(1) && noResults(2));
		assertEquals("Results for \"zzzz\"", searchTitle());
	}

	private String searchTitle() {
		// The title text is the first child of the fragment_title group.
		return ((TextView) ((ViewGroup) main.findViewById(R.id.fragment_title)).getChildAt(0)).getText().toString();
	}

	private boolean noResults(int row) {
		// The no-results view sits in the row layout that holds the gallery, so it is looked up
		// from the gallery's parent.
		return ((View) galleries().get(row).getParent()).findViewById(R.id.vod_expanded_single_gallery_no_results).getVisibility() == View.VISIBLE;
	}

	@Test
	public void aSeasonPreviewListsEpisodesWhoseAiringsPlay() throws Exception {
		logIn("1001", "rspass");
		main.getActionBar().getTabAt(3).select();
		shadowOf(Looper.getMainLooper()).idle();
		((SearchView) main.findViewById(R.id.search_query)).setQuery("harbour", true);
		await("three result rows", () -> galleries().size() == 3);
		// the show's first season, next to the show
		tapItem(gallery(1), 1);
		Dialog preview = preview();
		assertEquals("Harbour Lights", text(preview, R.id.preview_title));
		ExpandableListView episodes = preview.findViewById(R.id.preview_sources);
		await("the episodes", () -> episodes.getExpandableListAdapter() != null && episodes.getExpandableListAdapter().getGroupCount() == 3);

		// Flat position 0 is group 0, so this click expands the first episode.
		episodes.performItemClick(null, 0, 0);
		// Requiring a CommonInfo child waits until the episode's airings have been loaded into the
		// adapter.
		await("the first episode's airings", () -> episodes.isGroupExpanded(0) && episodes.getExpandableListAdapter().getChildrenCount(0) > 0
				&& episodes.getExpandableListAdapter().getChild(0, 0) instanceof CommonInfo);
		CommonInfo airing = (CommonInfo) episodes.getExpandableListAdapter().getChild(0, 0);
		assertEquals("Harbour Lights", airing.getTitle());
		// With group 0 expanded, flat position 1 is its first child, the airing checked above.
		episodes.performItemClick(null, 1, 0);
		await("the airing playing", () -> playing().contains("/stream/channel/2.m3u8?start="));
		assertFalse(preview.isShowing());
	}

	@Test
	public void theRecordingsTabPlaysARecordingFromItsBookmark() throws Exception {
		logIn("1001", "rspass");
		openTab(2, 1);
		assertEquals(List.of("Evening News", "Nature Hour", "Morning News"), titles(gallery(0)));
		// the recorder's logo stands in for an unknown channel's, and only there
		CommonInfo unknown = new ItvRecordingObject(new JSONObject("{\"title\":\"Old Film\",\"channelId\":99,\"startDateTime\":0}"));
		// The adapter is built by hand over the unknown recording and the tab's first real one, to
		// compare how each row is drawn.
		SearchResultsAdapter rows = new SearchResultsAdapter(main, R.layout.tv_assets_item, List.of(unknown, (CommonInfo) gallery(0).getAdapter().getItem(0)));
		View row = rows.getView(0, null, null);
		assertEquals(View.VISIBLE, row.findViewById(R.id.title_icon).getVisibility());
		// Passing the first row back as convertView checks that a recycled row hides the icon
		// again for a known channel.
		assertEquals(View.GONE, rows.getView(1, row, null).findViewById(R.id.title_icon).getVisibility());
		playRecording(1);
		await("the recording playing", () -> "http://127.0.0.1/media/rec2.m3u8".equals(playing()));
		VideoView video = (VideoView) ((ViewGroup) main.findViewById(R.id.main_player_holder)).getChildAt(0);
		// Ten minutes in, in milliseconds.
		video.seekTo(600000);
		// another recording stops this one, which keeps its place on the recorder
		playRecording(0);
		await("the other recording playing", () -> "http://127.0.0.1/media/rec1.m3u8".equals(playing()));
		playRecording(1);
		await("the recording playing again", () -> "http://127.0.0.1/media/rec2.m3u8".equals(playing()));
		// The same VideoView is reused, and playback resumes at the position saved when the other
		// recording started.
		assertEquals(600000, video.getCurrentPosition());
	}

	private void playRecording(int index) {
		// Taps the tile, waits for its preview and presses Play; callers wait for the stream
		// themselves.
		tapItem(gallery(0), index);
		Dialog preview = preview();
		preview.findViewById(R.id.preview_play).performClick();
	}
	/** Tiles 100 px wide, each showing its index, built without their positions. */
	private static class Tiles extends MinervaArrayAdapter<String> {
		/**
		 * Resource id 0 is passed because getView builds each TextView itself.
		 */
		Tiles(Context context, List<String> items) {
			super(context, 0, items);
		}

		@Override public void onSpacingChanged() {}
		/**
		 * With a fixed 100 px width, tile n starts at x = 100 × n once positions are built.
		 */
		@Override public int getChildWidth(int position) { return 100; }
		@Override public ChildLayoutParams getChildLayoutParams(int position) { return new ChildLayoutParams(100, 50); }
		@Override public void createChildLayoutParameters() {}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses convertView when given one, so a recycled tile keeps its instance and only
			// its text changes.
			TextView tile = convertView != null ? (TextView) convertView : new TextView(getContext());
			tile.setText(getItem(position));
			return tile;
		}
	}

	/** A gallery 250 px wide of that many tiles, first drawn. */
	private static HorizontalGallery tiles(int count, boolean listener) {
		// Builds its own plain Activity, so these gallery tests need no login or main screen.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			items.add(String.valueOf(i));
		}
		Tiles tiles = new Tiles(activity, items);
		// as the app's adapters do once built
		tiles.updateHolderProperties();
		HorizontalGallery gallery = new HorizontalGallery(activity);
		gallery.setAdapter(tiles);
		// The listener's presence changes how the gallery lays out what it scrolled past, so the
		// tests choose it.
		if (listener) {
			gallery.setOnVisibleItemsChangeListener(new HorizontalGallery.OnVisibleItemsChangeListener() {
				@Override public void onVisibleItemsChange(HorizontalGallery g, int first, int last, int childs) {}
				@Override public void onScroll(int scrollX) {}
			});
		}
		// At 250 px wide the gallery shows two and a half 100 px tiles.
		activity.setContentView(gallery, new ViewGroup.LayoutParams(250, 50));
		// Three 50 ms idles let layout and drawing passes run before the gallery is used.
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		return gallery;
	}

	@Test
	public void anAdapterGivesPositionsBeforeItsFirstBuild() {
		Tiles tiles = new Tiles(Robolectric.buildActivity(Activity.class).setup().get(), List.of("0", "1"));
		// Without updateHolderProperties item 1's x is 0 rather than 100.
		assertEquals(0, tiles.getChildPositionX(1));
	}

	@Test
	public void aGalleryWithoutListenerPadsWhatItScrolledPast() {
		HorizontalGallery gallery = tiles(20, false);
		gallery.scrollTo(1000, 0);
		// Scrolled to 1000, tiles 0 to 8 (9 × 100 = 900 px) are replaced by left padding in the
		// holder.
		assertEquals(900, ((ViewGroup) gallery.getChildAt(0)).getPaddingLeft());
	}

	@Test
	public void aGalleryJumpingFurtherThanItsWidthShowsOnlyWhatIsInView() {
		HorizontalGallery gallery = tiles(20, true);
		gallery.scrollTo(1000, 0);
		ViewGroup holder = (ViewGroup) gallery.getChildAt(0);
		// The view spans x 1000 to 1250; tiles 9 to 12 (x 900 to 1300) make the four children,
		// starting at "9".
		assertEquals(4, holder.getChildCount());
		assertEquals("9", ((TextView) holder.getChildAt(0)).getText().toString());
	}

	@Test
	public void aGalleryWhoseDataShrankShowsWhatIsLeft() {
		HorizontalGallery gallery = tiles(20, true);
		Tiles tiles = (Tiles) gallery.getAdapter();
		while (tiles.getCount() > 2) {
			// Always removes the item at index 2, so the loop ends with only "0" and "1".
			tiles.remove(tiles.getItem(2));
		}
		// The gallery is told directly, not through the adapter, to rebuild its children.
		gallery.notifyDataSetChanged();
		ViewGroup holder = (ViewGroup) gallery.getChildAt(0);
		assertEquals(2, holder.getChildCount());
		assertEquals("1", ((TextView) holder.getChildAt(1)).getText().toString());
	}

	@Test
	public void airingsInOneListHaveNoChildren() throws Exception {
		TvProgram[] airings = { new ItvProgramObject(new JSONObject("{\"title\":\"A\",\"channelId\":1}")),
				new ItvProgramObject(new JSONObject("{\"title\":\"B\",\"channelId\":2}")) };
		// Two airings on different channels each become their own group with no child rows.
		MultipleEpisodesAdapter adapter = new MultipleEpisodesAdapter(Robolectric.buildActivity(Activity.class).setup().get(), airings);
		assertEquals(2, adapter.getGroupCount());
		assertEquals(0, adapter.getChildrenCount(0));
	}
}
