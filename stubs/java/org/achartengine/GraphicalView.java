/*
 * Stand-in for AChartEngine (org.achartengine), which no registry serves. Own small code with only
 * the classes and members the app's chart/ package calls.
 * A plain View that draws the data handed in: a time chart (one line with circle points per
 * series, over a frame with grid, y labels, date labels and a legend, in the renderer's colours
 * and margins, ranges taken from the data) or a pie (slices in renderer order, labelled with the
 * category). Empty series give an empty frame, an all-zero pie an empty circle.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import org.achartengine.model.CategorySeries;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class GraphicalView extends View {
    private static final int GRID_LINES = 4;
    private static final long DAY = 86400000L;

    private final XYMultipleSeriesDataset mDataset;
    private final XYMultipleSeriesRenderer mXYRenderer;
    private final CategorySeries mPie;
    private final DefaultRenderer mPieRenderer;
    private final SimpleDateFormat mDateFormat;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * The constructor is package-private and takes the data and renderers directly, so only
     * ChartFactory builds one here; AChartEngine's public GraphicalView constructor takes a chart
     * object instead.
     */
    GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer,
            CategorySeries pie, DefaultRenderer pieRenderer, String format) {
        super(context);
        mDataset = dataset;
        mXYRenderer = renderer;
        mPie = pie;
        mPieRenderer = pieRenderer;
        // A null format always gives the fixed pattern d.MM here, whereas AChartEngine's time
        // chart picks a date or time format from the span of the data.
        mDateFormat = new SimpleDateFormat(format != null ? format : "d.MM", Locale.getDefault());
    }

    /**
     * This view has no touch handling, so it never zooms or pans as AChartEngine's GraphicalView
     * can.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (mDataset != null) {
            drawTimeChart(canvas);
        } else {
            drawPie(canvas);
        }
    }

    /**
     * A series or slice with no renderer of its own is drawn grey here, whereas AChartEngine's
     * DefaultRenderer.getSeriesRendererAt throws for an index with no renderer.
     */
    private static int colorAt(DefaultRenderer renderer, int index) {
        SimpleSeriesRenderer r = renderer.getSeriesRendererAt(index);
        return r != null ? r.getColor() : 0xFF808080;
    }

    private void drawTimeChart(Canvas canvas) {
        XYMultipleSeriesRenderer r = mXYRenderer;
        Paint p = mPaint;
        float text = r.getLabelsTextSize();
        int count = mDataset.getSeriesCount();
        float legend = r.isShowLegend() && count > 0 ? r.legendTextSize * 1.6f : 0;
        RectF plot = new RectF(r.margins[1], r.margins[0], getWidth() - r.margins[3],
                getHeight() - r.margins[2] - text * 1.6f - legend);
        if (plot.width() <= 0 || plot.height() <= 0) {
            return;
        }

        p.setStyle(Paint.Style.FILL);
        p.setColor(r.marginsColor);
        canvas.drawRect(0, 0, getWidth(), getHeight(), p);
        if (r.applyBackgroundColor) {
            p.setColor(r.backgroundColor);
            canvas.drawRect(plot, p);
        }

        // Ranges from the data.
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (int s = 0; s < count; s++) {
            TimeSeries series = mDataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                minX = Math.min(minX, series.getX(i));
                maxX = Math.max(maxX, series.getX(i));
                minY = Math.min(minY, series.getY(i));
                maxY = Math.max(maxY, series.getY(i));
            }
        }
        boolean empty = minX > maxX;
        if (!empty) {
            if (maxX == minX) {
                minX -= DAY;
                maxX += DAY;
            }
            double pad = maxY == minY ? Math.max(1, Math.abs(maxY) * 0.1) : (maxY - minY) * 0.05;
            minY -= pad;
            maxY += pad;
        }

        // Grid, y labels and x labels.
        p.setTextSize(text);
        double stepY = (maxY - minY) / GRID_LINES;
        int decimals = empty ? 0 : (int) Math.max(0, Math.min(3, Math.ceil(-Math.log10(stepY))));
        for (int i = 0; i <= GRID_LINES; i++) {
            float y = plot.bottom - plot.height() * i / GRID_LINES;
            float x = plot.left + plot.width() * i / GRID_LINES;
            if (r.showGrid) {
                p.setColor(r.gridColor);
                canvas.drawLine(plot.left, y, plot.right, y, p);
                canvas.drawLine(x, plot.top, x, plot.bottom, p);
            }
            if (empty) {
                continue;
            }
            p.setColor(r.yLabelsColor);
            p.setTextAlign(r.yLabelsAlign);
            String yLabel = String.format(Locale.getDefault(), "%." + decimals + "f", minY + stepY * i);
            canvas.drawText(yLabel, plot.left - r.yLabelsPadding, y + text / 3, p);
            p.setColor(r.xLabelsColor);
            p.setTextAlign(Paint.Align.CENTER);
            String xLabel = mDateFormat.format(new Date((long) (minX + (maxX - minX) * i / GRID_LINES)));
            canvas.drawText(xLabel, x, plot.bottom + text * 1.3f, p);
        }

        p.setColor(r.axesColor);
        canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, p);
        canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, p);

        // Series and legend.
        float legendX = plot.left;
        for (int s = 0; s < count; s++) {
            TimeSeries series = mDataset.getSeriesAt(s);
            SimpleSeriesRenderer sr = r.getSeriesRendererAt(s);
            p.setColor(colorAt(r, s));
            p.setStrokeWidth(2);
            float lastX = 0, lastY = 0;
            for (int i = 0; i < series.getItemCount(); i++) {
                float x = (float) (plot.left + (series.getX(i) - minX) / (maxX - minX) * plot.width());
                float y = (float) (plot.bottom - (series.getY(i) - minY) / (maxY - minY) * plot.height());
                if (i > 0) {
                    canvas.drawLine(lastX, lastY, x, y, p);
                }
                boolean fill = sr instanceof XYSeriesRenderer && ((XYSeriesRenderer) sr).isFillPoints();
                p.setStyle(fill ? Paint.Style.FILL : Paint.Style.STROKE);
                canvas.drawCircle(x, y, r.pointSize, p);
                p.setStyle(Paint.Style.FILL);
                lastX = x;
                lastY = y;
            }
            if (legend > 0) {
                float y = getHeight() - r.margins[2] - legend / 2;
                float box = r.legendTextSize * 0.7f;
                canvas.drawRect(legendX, y - box / 2, legendX + box, y + box / 2, p);
                p.setTextSize(r.legendTextSize);
                p.setTextAlign(Paint.Align.LEFT);
                String title = series.getTitle() != null ? series.getTitle() : "";
                canvas.drawText(title, legendX + box * 1.5f, y + r.legendTextSize / 3, p);
                legendX += box * 3 + p.measureText(title);
            }
            p.setStrokeWidth(0);
        }
    }

    private void drawPie(Canvas canvas) {
        Paint p = mPaint;
        p.setTextSize(mPieRenderer.getLabelsTextSize());
        p.setTextAlign(Paint.Align.CENTER);
        double sum = 0;
        float labelWidth = 0;
        for (int i = 0; i < mPie.getItemCount(); i++) {
            sum += Math.max(0, mPie.getValue(i));
            labelWidth = Math.max(labelWidth, p.measureText(mPie.getCategory(i)));
        }
        float text = p.getTextSize();
        float radius = Math.min(getWidth() / 2f - labelWidth - text / 2, getHeight() / 2f - text * 1.5f);
        if (radius < 4) {
            radius = Math.min(getWidth(), getHeight()) / 4f;
        }
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);

        if (sum <= 0) {
            p.setStyle(Paint.Style.STROKE);
            p.setColor(mPieRenderer.getLabelsColor());
            canvas.drawCircle(cx, cy, radius, p);
            p.setStyle(Paint.Style.FILL);
            return;
        }
        float angle = -90;
        for (int i = 0; i < mPie.getItemCount(); i++) {
            double value = Math.max(0, mPie.getValue(i));
            if (value == 0) {
                continue;
            }
            float sweep = (float) (value / sum * 360);
            p.setColor(colorAt(mPieRenderer, i));
            canvas.drawArc(oval, angle, sweep, true, p);
            double mid = Math.toRadians(angle + sweep / 2);
            float lr = radius + labelWidth / 2 + text / 4;
            p.setColor(mPieRenderer.getLabelsColor());
            canvas.drawText(mPie.getCategory(i), cx + (float) (Math.cos(mid) * lr),
                    cy + (float) (Math.sin(mid) * (radius + text)) + text / 3, p);
            angle += sweep;
        }
    }
}
