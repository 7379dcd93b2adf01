/*
 * Returns colors from a fixed list of seven resources in turn, one per getColor call, wrapping
 * back to the first after the seventh; each instance keeps its own position.
 */
package com.caldarel.conferences.visual;

import android.content.Context;

import com.caldarel.conferences.R;

public class ColorManager {

	private static final int[] COLOR_IDS = new int[] {
			R.color.purple,
			R.color.orange,
			R.color.green_light,
			R.color.blue,
			R.color.red,
			R.color.red_dark,
			R.color.transparent_orange,
	};
	private int lastColorIndex = -1;

	public int getColor(Context context) {
		return context.getResources().getColor(COLOR_IDS[++lastColorIndex % COLOR_IDS.length]);
	}

}
