/*
 * Stand-in for AChartEngine's SimpleSeriesRenderer (org.achartengine.renderer): the colour of one
 * series.
 */
package org.achartengine.renderer;

import android.graphics.Color;

public class SimpleSeriesRenderer {
	private int mColor = Color.BLUE;

	public int getColor() {
		return mColor;
	}

	public void setColor(int color) {
		mColor = color;
	}
}
