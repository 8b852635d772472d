/*
 * Stand-in for AChartEngine's GraphicalView (org.achartengine): a View that draws the dataset with
 * its renderer, as stacked bars at each x or as a line over x. Written for this project from what
 * the dashboard's charts call.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike AChartEngine's GraphicalView, which is built on a chart object and handles touches for
 * zoom and pan, this stub takes the dataset and renderer directly, handles no touches, draws no
 * legend and labels only the two ends of the y range.
 */
public class GraphicalView extends View {
	private final XYMultipleSeriesDataset mDataset;
	private final XYMultipleSeriesRenderer mRenderer;
	private final boolean mBars;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, boolean bars) {
		super(context);
		mDataset = dataset;
		mRenderer = renderer;
		mBars = bars;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		int[] margins = mRenderer.getMargins(); // top, left, bottom, right
		if (mRenderer.isApplyBackgroundColor()) {
			canvas.drawColor(mRenderer.getBackgroundColor());
		}
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(mRenderer.getMarginsColor());
		canvas.drawRect(0, 0, width, margins[0], mPaint);
		canvas.drawRect(0, height - margins[2], width, height, mPaint);
		canvas.drawRect(0, 0, margins[1], height, mPaint);
		canvas.drawRect(width - margins[3], 0, width, height, mPaint);

		float top = margins[0];
		String title = mRenderer.getChartTitle();
		if (title != null && title.length() > 0) {
			mPaint.setColor(Color.WHITE);
			mPaint.setTextSize(mRenderer.getChartTitleTextSize());
			mPaint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(title, width / 2f, top + mRenderer.getChartTitleTextSize(), mPaint);
			top += mRenderer.getChartTitleTextSize() * 1.5f;
		}
		RectF plot = new RectF(margins[1], top, width - margins[3], height - margins[2]);
		if (plot.width() <= 0 || plot.height() <= 0) {
			return;
		}
		double[] x = range(mRenderer.getXAxisMin(), mRenderer.getXAxisMax(), true);
		double[] y = range(mRenderer.getYAxisMin(), mRenderer.getYAxisMax(), false);

		mPaint.setColor(Color.LTGRAY);
		mPaint.setStrokeWidth(1);
		canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, mPaint);
		canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, mPaint);
		mPaint.setTextSize(mRenderer.getLabelsTextSize());
		mPaint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(String.valueOf(y[1]), plot.left + 2, plot.top + mRenderer.getLabelsTextSize(), mPaint);
		canvas.drawText(String.valueOf(y[0]), plot.left + 2, plot.bottom - 2, mPaint);

		if (mBars) {
			drawBars(canvas, plot, x, y);
		} else {
			drawLines(canvas, plot, x, y);
		}
	}

	/**
	 * Each series is stacked on the ones before it at the same x.
	 */
	private void drawBars(Canvas canvas, RectF plot, double[] x, double[] y) {
		// The bars are summed on top of each other whatever BarChart.Type was given, whereas
		// AChartEngine's DEFAULT type places the series' bars side by side.
		List<XYSeries> seriesList = mDataset.getSeries();
		float barWidth = (float) (plot.width() / (x[1] - x[0]) / (1 + mRenderer.getBarSpacing()));
		Map<Double, Double> stacked = new HashMap<Double, Double>();
		mPaint.setStyle(Paint.Style.FILL);
		for (int s = 0; s < seriesList.size(); s++) {
			XYSeries series = seriesList.get(s);
			mPaint.setColor(mRenderer.getSeriesRenderers().get(s).getColor());
			for (int i = 0; i < series.getItemCount(); i++) {
				double pointX = series.getX(i);
				Double base = stacked.get(pointX);
				double from = base == null ? 0 : base;
				double to = from + series.getY(i);
				stacked.put(pointX, to);
				float centre = toScreen(pointX, x, plot.left, plot.right);
				canvas.drawRect(centre - barWidth / 2, toScreen(to, y, plot.bottom, plot.top), centre + barWidth / 2,
						toScreen(from, y, plot.bottom, plot.top), mPaint);
			}
		}
	}

	private void drawLines(Canvas canvas, RectF plot, double[] x, double[] y) {
		List<XYSeries> seriesList = mDataset.getSeries();
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(2);
		for (int s = 0; s < seriesList.size(); s++) {
			XYSeries series = seriesList.get(s);
			mPaint.setColor(mRenderer.getSeriesRenderers().get(s).getColor());
			Path path = new Path();
			for (int i = 0; i < series.getItemCount(); i++) {
				float px = toScreen(series.getX(i), x, plot.left, plot.right);
				float py = toScreen(series.getY(i), y, plot.bottom, plot.top);
				if (i == 0) {
					path.moveTo(px, py);
				} else {
					path.lineTo(px, py);
				}
			}
			canvas.drawPath(path, mPaint);
		}
	}

	/**
	 * The renderer's range, or the data's where the renderer leaves a bound unset.
	 */
	private double[] range(double min, double max, boolean ofX) {
		double dataMin = Double.MAX_VALUE;
		double dataMax = -Double.MAX_VALUE;
		for (XYSeries series : mDataset.getSeries()) {
			for (int i = 0; i < series.getItemCount(); i++) {
				double value = ofX ? series.getX(i) : series.getY(i);
				dataMin = Math.min(dataMin, value);
				dataMax = Math.max(dataMax, value);
			}
		}
		double[] result = { Double.isNaN(min) ? dataMin : min, Double.isNaN(max) ? dataMax : max };
		if (result[0] > result[1] || Double.isInfinite(result[0]) || result[0] == Double.MAX_VALUE) {
			result[0] = 0;
			result[1] = 1;
		} else if (result[0] == result[1]) {
			result[1] = result[0] + 1;
		}
		return result;
	}

	private static float toScreen(double value, double[] range, float from, float to) {
		return (float) (from + (value - range[0]) / (range[1] - range[0]) * (to - from));
	}
}
