/*
 * Extends the single-pane preview with a sources list in an ExpandableListView. showDetails first
 * draws the single-pane part, then fills the list from the item's own sources, or loads a season's
 * episodes in LoadEpisodes. Expanding an episode group runs LoadEpisodeSources, which fetches that
 * episode's details and hands its airings to the adapter. Choosing an airing goes through
 * playSource, which plays it or shows an error.
 */
package com.vallenex.android.itvfusion.devices.tablets.handlers;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvList;
import com.vallenex.android.ParallelTask;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.tv.ItvTvEpisodeItemObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.MultipleSources;
import com.vallenex.android.interfaces.TvEpisode;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.tablets.adapters.MultipleEpisodesAdapter;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;

/**
 * Preview of a movie, season or episode: the details on one side and, on the other, the airings
 * of a movie or episode, or the episodes of a season, each of which opens into its airings. An
 * airing that can play here plays when chosen.
 */
public class TwoPanePreviewHandler extends SinglePanePreviewHandler {
	private static final String TAG = TwoPanePreviewHandler.class.getSimpleName();

	public TwoPanePreviewHandler(AbsPreviewHandler parent, CommonInfo item) {
		super(parent, item);
	}

	@Override
	protected void showDetails(VideoDetails details, ViewGroup container) {
		super.showDetails(details, container);
		ExpandableListView sources = (ExpandableListView) container.findViewById(R.id.preview_sources);
		// Items without their own sources are treated as a season whose episodes must be fetched.
		if (details instanceof MultipleSources) {
			setSources(sources, ((MultipleSources) details).getSources());
		} else {
			new LoadEpisodes(sources).exec(details);
		}
	}

	@Override
	protected int getDialogContentLayoutResource() {
		return R.layout.preview_two_pane;
	}

	@Override
	protected FrameLayout.LayoutParams getDialogLayoutParams() {
		// Both width and height are fixed dimensions, unlike the single pane's wrapped height.
		return new FrameLayout.LayoutParams(mContext.getResources().getDimensionPixelSize(R.dimen.preview_two_pane_width),
				mContext.getResources().getDimensionPixelSize(R.dimen.preview_two_pane_height));
	}

	/**
	 * Episodes give an adapter of episodes, any other items one of airings.
	 */
	private void setSources(ExpandableListView sources, CommonInfo[] items) {
		// A new adapter and fresh listeners are set on each call, replacing any earlier ones.
		final MultipleEpisodesAdapter adapter = new MultipleEpisodesAdapter(mContext, items);
		sources.setAdapter(adapter);
		sources.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				CommonInfo group = adapter.getGroup(groupPosition);
				adapter.setActivatedItem(groupPosition, -1);
				// Airings play at once; only episode groups expand.
				if (group.getType() != ItvObjectType.EPISODE) {
					playSource(group);
				} else if (parent.isGroupExpanded(groupPosition)) {
					parent.collapseGroup(groupPosition);
				} else {
					// The group is marked loading and opened before the fetch starts, so it shows
					// a loading state until LoadEpisodeSources answers.
					adapter.setLoading(groupPosition);
					parent.expandGroup(groupPosition);
					new LoadEpisodeSources(parent, adapter, groupPosition).exec(group);
				}
				// Returning true consumes the click, so the list never toggles the group itself on
				// top of the explicit expand and collapse above.
				return true;
			}
		});
		sources.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				adapter.setActivatedItem(groupPosition, childPosition);
				// Children are the airings of an expanded episode.
				playSource(adapter.getChild(groupPosition, childPosition));
				return true;
			}
		});
	}

	private void playSource(CommonInfo source) {
		// An unplayable source shows an error and leaves the preview open.
		if (isTechnicallyPlayable(source)) {
			play(source);
		} else {
			displayError(R.string.technically_unplayable);
		}
	}

	/**
	 * Reads a season's episodes from its children.
	 */
	private class LoadEpisodes extends ParallelTask<CommonInfo, Void, ItvList<CommonInfo>> {
		private final ExpandableListView sources;

		private LoadEpisodes(ExpandableListView sources) {
			this.sources = sources;
		}

		@Override
		protected ItvList<CommonInfo> doInBackground(CommonInfo... params) {
			ItvList<CommonInfo> episodes = new ItvList<CommonInfo>();
			try {
				// A failed fetch leaves the list empty, so the pane ends up with no episodes
				// rather than no adapter.
				episodes.parseFromJSONArray(ItvFusionApp.getInstance(ItvEdgeManager.class).getAll(params[0]), ItvObjectType.EPISODE.browseClass);
			} catch (EdgeCommException | InstantiationException e) {
				ItvLog.w(TAG, e.toString());
			}
			return episodes;
		}

		@Override
		protected void onPostExecute(ItvList<CommonInfo> episodes) {
			// Only here does a season's pane get its adapter and listeners.
			setSources(sources, episodes.toArray(new ItvTvEpisodeItemObject[0]));
		}
	}

	/**
	 * Loads an episode's details, which carry its airings, into its group; on failure the group
	 * closes again.
	 */
	private class LoadEpisodeSources extends ParallelTask<CommonInfo, Void, CommonInfo> {
		private final ExpandableListView sources;
		private final MultipleEpisodesAdapter adapter;
		private final int groupPosition;

		private LoadEpisodeSources(ExpandableListView sources, MultipleEpisodesAdapter adapter, int groupPosition) {
			this.sources = sources;
			this.adapter = adapter;
			this.groupPosition = groupPosition;
		}

		@Override
		protected CommonInfo doInBackground(CommonInfo... params) {
			CommonInfo episode = null;
			try {
				// Loads through the default data manager of the episode's object type.
				episode = params[0].getType().getDefaultDataManager().get(params[0]);
			} catch (EdgeCommException | InstantiationException e) {
				ItvLog.w(TAG, e.toString());
			}
			return episode;
		}

		@Override
		protected void onPostExecute(CommonInfo episode) {
			if (episode == null) {
				sources.collapseGroup(groupPosition);
			} else {
				adapter.setSources((TvEpisode) episode);
			}
		}
	}
}
