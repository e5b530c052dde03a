package com.vallenex.android;

/**
 * A data change handed to {@link MinervaActivity#onDataUpdate(DataUpdate)}.
 */
public class DataUpdate {
}
