/*
 * Reads a root's search, listBulk and itemBulk paths and its searchable flag from the same JSON
 * the base constructor parses. The paths are null and searchable is false when their keys are
 * missing, and none of them changes afterwards.
 */
package com.vallenex.android;

import org.json.JSONObject;

/**
 * A root of the content tree (live TV, VOD, ...), with the service paths used under it.
 */
public class ItvRootObject extends ItvCommonObject {
	private final String search;
	private final String listBulk;
	private final String itemBulk;
	private final boolean searchable;

	public ItvRootObject(JSONObject json) {
		super(json);
		search = json.optString("search", null);
		listBulk = json.optString("listBulk", null);
		itemBulk = json.optString("itemBulk", null);
		searchable = json.optBoolean("searchable");
	}

	public String getSearch() {
		return search;
	}

	public String getListBulk() {
		return listBulk;
	}

	public String getItemBulk() {
		return itemBulk;
	}

	public boolean isSearchable() {
		return searchable;
	}
}
