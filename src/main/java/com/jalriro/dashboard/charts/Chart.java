/*
 * Base for the dashboard charts: initialize creates the dataset and renderer, asks the subclass
 * for its view and mounts that view in a framed layout. Subclasses refill the data in update, and
 * invalidate redraws the view.
 */
package com.jalriro.dashboard.charts;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.jalriro.dashboard.R;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public abstract class Chart
{
	protected XYMultipleSeriesRenderer mRenderer;
	protected XYMultipleSeriesDataset mDataset;
	protected GraphicalView mChartView;
	
	protected abstract GraphicalView createCharView(Context context);
	
	public void initialize(Context context, LinearLayout ll, SQLiteDatabase db) {
		// The dataset and renderer must exist before createCharView, which receives both.
		initDataset();
		initRenderer();

		mChartView = createCharView(context);

		FrameLayout frameLayout = new FrameLayout(context);
		frameLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.background));

		frameLayout.addView(mChartView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT));

		// A height of 0 with weight 1 makes the frame take an equal share of the spare vertical
		// space with the layout's other weighted children.
		ll.addView(frameLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 1));
	}

	protected void initDataset() 
	{
		mDataset = new XYMultipleSeriesDataset();
	}

	protected void initRenderer()
	{
		mRenderer = new XYMultipleSeriesRenderer();

		mRenderer.setAxisTitleTextSize(16);
		mRenderer.setChartTitleTextSize(20);
		mRenderer.setLabelsTextSize(15);



		mRenderer.setMargins(new int[] {10, 10, 10, 10});

		// Enable background and set to fully transparent white
		mRenderer.setApplyBackgroundColor(true);
		mRenderer.setBackgroundColor(0x00FFFFFF);

		// The margins are transparent too, so the frame's background drawable shows around the
		// plot.
		mRenderer.setMarginsColor(0x00FFFFFF);
		mRenderer.setShowLegend(false);
	}
	
	/**
	 * Fill the chart with new values
	 */
	public abstract void update(SQLiteDatabase db);
	
	public void invalidate()
	{
		// Valid only after initialize has set mChartView.
		mChartView.invalidate();
	}
}
