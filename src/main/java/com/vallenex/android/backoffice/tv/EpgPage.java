/*
 * Holds one guide page: a program list for each channel in a contiguous span that starts at
 * channelOffset. Rows are filled by their place in the span and read by the absolute lineup index,
 * which is shifted back by the offset.
 */
package com.vallenex.android.backoffice.tv;

import com.vallenex.android.ItvList;
import com.vallenex.android.interfaces.TvProgram;

/**
 * The programs of a span of channels from a lineup index on. Rows are set by their place in the
 * span and read by the lineup index.
 */
public class EpgPage {
	private final int channelOffset;
	private final ItvList<TvProgram>[] rows;

	@SuppressWarnings("unchecked")
	public EpgPage(int channelOffset, int channelSpan, long startDateTime) {
		this.channelOffset = channelOffset;
		rows = new ItvList[channelSpan];
	}

	public void set(int row, ItvList<TvProgram> programs) {
		rows[row] = programs;
	}

	/**
	 * The programs of the channel at this lineup index, or null when it is outside the page.
	 */
	public ItvList<TvProgram> getChannelWithIndex(int channelIndex) {
		int row = channelIndex - channelOffset;
		// For example, offset 10 and span 5 map index 12 to row 2 and give null for 9 or 15; a row
		// that was never set also gives null.
		return row >= 0 && row < rows.length ? rows[row] : null;
	}

	/**
	 * The program of the channel at this lineup index that runs at the given time, or null.
	 */
	public TvProgram getProgram(int channelIndex, long time) {
		// The start is inclusive and the end exclusive, and the first match in list order wins.
		ItvList<TvProgram> programs = getChannelWithIndex(channelIndex);
		if (programs != null)
			for (TvProgram program : programs)
				if (program.getStartDateTime() <= time && time < program.getEndDateTime())
					return program;
		return null;
	}
}
