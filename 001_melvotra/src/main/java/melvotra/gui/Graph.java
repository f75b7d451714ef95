package melvotra.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.SystemColor;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.IntToDoubleFunction;

import javax.swing.JPanel;

import melvotra.util.Global;

//------------------------------------------------------------------------------
//------------------------------------------------------------------------------
@SuppressWarnings("serial")
public class Graph extends JPanel {
	// hints to enable or disable antialiasing at various drawing stages
	private final RenderingHints AA_ON = new RenderingHints(RenderingHints.KEY_ANTIALIASING,
			RenderingHints.VALUE_ANTIALIAS_ON);
	private final RenderingHints AA_OFF = new RenderingHints(RenderingHints.KEY_ANTIALIASING,
			RenderingHints.VALUE_ANTIALIAS_OFF);

	// line and marker styles
	public static final int AUTO = -1;
	public static final int SOLID = 0, DASH = 1, DOT = 2, DASH_DOT = 3, DASH_DOT_DOT = 4, NO_LINE = 5;
	public static final int SQUARE = 6, DIAMOND = 7, TRIANGLE = 8, CIRCLE = 9;
	public static final int SQUARE_OUTLINE = 10, DIAMOND_OUTLINE = 11, TRIANGLE_OUTLINE = 12, CIRCLE_OUTLINE = 13;
	public static final int NO_MARK = 14;

	// colors
	private Color[] colors;
	// line styles
	private int[] styles;
	// line weights
	private int[] weights;
	// marker styles
	private int[] markers;

	// generic position enums
	private static final int TOP = 0, LEFT = 1, RIGHT = 2, BOTTOM = 3;
	// auto style property
	public static final int COLORS = 0, PATTERNS = 1, COLORS_AND_PATTERNS = 2;
	private int d_autoMode = COLORS_AND_PATTERNS;
	// auto gridlines property, 0 disables gridlines
	private int d_gridlines = 0;
	// graph adjusts displayed elements proportional to pixel width geometry
	private float d_size = 0;

	// time format for x-axis
	private DateFormat d_axisTimeFormat;
	// x range adjusts automatically with data if true
	private boolean d_autoRangeX = true;
	// y range adjusts automatically with data if true
	private boolean d_autoRangeY = true;
	// minimum x range (manual settings)
	private double d_xmin;
	// maximum x range
	private double d_xmax;
	// minimum y range (manual settings)
	private double d_ymin;
	// maximum y range
	private double d_ymax;
	// show legend on graph
	private boolean d_showLegend;
	// user title displayed on graph
	private String d_title = "", d_xTitle = "", d_yTitle = "";
	// series to display
	private Set<ISeries> series;
	// world to screen transform and its inverse for hit detection
	private AffineTransform transform, inverse;

	private int curr = 0, currStyle = 0;
	private double xmin = Double.MAX_VALUE, xmax = -Double.MAX_VALUE;
	private double ymin = Double.MAX_VALUE, ymax = -Double.MAX_VALUE;
	private double xinc = 0, yinc = 0;
	private Set<Annotation> d_annotations;

	public void setAutoMode(int mode) {
		d_autoMode = mode;
	}

	public int getAutoMode() {
		return d_autoMode;
	}

	public void setGridlines(int mode) {
		d_gridlines = mode;
	}

	public int getGridlines() {
		return d_gridlines;
	}

	/**
	 * default ctor, no series or customization
	 */
	public Graph() {
		colors = new Color[] { SystemColor.windowText, Color.blue, Color.red, Color.green, Color.magenta, Color.orange,
				Color.cyan, Color.gray, Color.pink, Color.yellow };
		styles = new int[] { SOLID, DASH, DOT, DASH_DOT, DASH_DOT_DOT };
		markers = new int[] { SQUARE, DIAMOND, TRIANGLE, CIRCLE, SQUARE_OUTLINE, DIAMOND_OUTLINE, TRIANGLE_OUTLINE,
				CIRCLE_OUTLINE };
		weights = new int[] { 1, 3 };
		series = new LinkedHashSet<ISeries>();
		d_annotations = new LinkedHashSet<Annotation>();
		d_showLegend = false;

		transform = new AffineTransform();
		d_axisTimeFormat = null;
	}

	/**
	 * removes existing series
	 */
	public void reset() {
		// Queued on the event thread so clearing cannot race with paint iterating these sets.
		// Changes appear after the queued task runs, not at return.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				series.clear();
				d_annotations.clear();
			}
		});
	}

	/**
	 * adds a data series to the graph and plots it
	 *
	 * @param s data series
	 */
	public void addSeries(final ISeries s) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				series.add(s);
			}
		});
	}

	public void removeSeries(final ISeries s) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				series.remove(s);
			}
		});
	}

	/**
	 * Unlike series, annotations are changed straight away on the calling thread.
	 */
	public boolean addAnnotation(Annotation a) {
		return d_annotations.add(a);
	}

	public boolean removeAnnotation(Annotation a) {
		return d_annotations.remove(a);
	}

	public void setLegendVisible(boolean flag) {
		d_showLegend = flag;
	}

	/**
	 * recompute coordinate transformations from the current size and bounds
	 */
	private void updateTransform() {
		// first calculate the bounds we'll need
		updateAxes();
		// Must run after updateAxes, because scale and offset use the rounded xmin/xmax/ymin/ymax
		// it produces.
		Dimension dim = getSize();
		transform.setToIdentity();
		// Plot data spans 1/1.4 of the width and 1/1.3 of the height, leaving margins for labels.
		// The negative y scale flips world y upward against screen y downward.
		transform.scale(dim.width / (xmax - xmin) / 1.4, -dim.height / (ymax - ymin) / 1.3);
		// Shifts so xmin sits 20% of the x range in from the left and ymax 15% of the y range down
		// from the top. With a width of 800 and x range 10, scale is 800/10/1.4 ≈ 57 px per unit
		// and xmin lands about 114 px in.
		transform.translate(-(xmin - 0.2 * (xmax - xmin)), -(ymax + 0.15 * (ymax - ymin)));

		try {
			inverse = new AffineTransform(transform);
			// Fails when the scale is zero, for example a zero-size panel. A null inverse then
			// makes drawAnnotation skip, and pickPoint catches the exception and returns false.
			inverse.invert();
		} catch (NoninvertibleTransformException e) {
			e.printStackTrace();
			inverse = null; // in case of failure
		}
	}

	/**
	 * set if x range is drawn automatically from data
	 *
	 * @param flag true set auto range
	 */
	public void setAutoRangeX(boolean flag) {
		d_autoRangeX = flag;
	}

	public boolean getAutoRangeX() {
		return d_autoRangeX;
	}

	/**
	 * set if y range is drawn automatically from data
	 *
	 * @param flag true set auto range
	 */
	public void setAutoRangeY(boolean flag) {
		d_autoRangeY = flag;
	}

	public boolean getAutoRangeY() {
		return d_autoRangeY;
	}

	/**
	 * manually set x range. only used while auto range of x is off.
	 *
	 * @param min minimum x range
	 * @param max maximum x range
	 */
	public void setRangeX(double min, double max) {
		d_xmin = min;
		d_xmax = max;
	}

	/**
	 * manually set y range. only used while auto range of y is off.
	 *
	 * @param min minimum y range
	 * @param max maximum y range
	 */
	public void setRangeY(double min, double max) {
		d_ymin = min;
		d_ymax = max;
	}

	public double getMinX() {
		return d_xmin;
	}

	public double getMaxX() {
		return d_xmax;
	}

	public double getMinY() {
		return d_ymin;
	}

	public double getMaxY() {
		return d_ymax;
	}

	/**
	 * Bounds are scanned over all series on every paint, but copied into d_* only for axes in
	 * auto-range mode. Manual ranges stay as set. With no series the auto values stay at
	 * ±Double.MAX_VALUE.
	 */
	private void calcGlobalBounds() {
		double xmin = Double.MAX_VALUE, xmax = -Double.MAX_VALUE;
		double ymin = Double.MAX_VALUE, ymax = -Double.MAX_VALUE;

		for (ISeries s : series) {

			if (s.getMinX() < xmin)
				xmin = s.getMinX();
			if (s.getMaxX() > xmax)
				xmax = s.getMaxX();
			if (s.getMinY() < ymin)
				ymin = s.getMinY();
			if (s.getMaxY() > ymax)
				ymax = s.getMaxY();
		}

		if (d_autoRangeX) {
			d_xmin = xmin;
			d_xmax = xmax;
		}
		if (d_autoRangeY) {
			d_ymin = ymin;
			d_ymax = ymax;
		}
		// avoid range = 0
		if (d_xmin == d_xmax) {
			d_xmin -= 0.1;
			d_xmax += 0.1;
		}
		if (d_ymin == d_ymax) {
			d_ymin -= 0.1;
			d_ymax += 0.1;
		}
	}

	private void updateAxes() {
		calcGlobalBounds();
		double xrange = d_xmax - d_xmin;
		// calcGlobalBounds already widens equal bounds, so this guards only against a zero range
		// that slips past that. log(0) would make the step infinite.
		if (xrange == 0)
			xrange = 0.2;
		// Tick step from the range. A range of 37 gives the decade 10; 37/10 = 3.7 is under 5, so
		// the step is 5. A range of 15 gives 15/10 < 2, so the step is 2. A range of 80 keeps 10.
		xinc = Math.log(xrange) / Math.log(10); // get order of magnitude of range
		xinc = Math.floor(xinc);
		xinc = Math.pow(10, xinc); // decade rounded down, eg range 37 becomes 10
		if (xrange / xinc < 2)
			xinc /= 5; // range under twice the decade: use a fifth of the decade
		else if (xrange / xinc < 5)
			xinc /= 2; // range under five times the decade: use half. otherwise the decade
		// Widens the shown bounds outward to step multiples. A data span of 3..37 with step 5
		// becomes 0..40, so ticks fall on round values.
		xmin = Math.floor(d_xmin / xinc) * xinc; // adjust bounds to round number
		xmax = Math.ceil(d_xmax / xinc) * xinc;

		double yrange = d_ymax - d_ymin;
		if (yrange == 0)
			yrange = 0.2;
		yinc = Math.log(yrange) / Math.log(10);
		yinc = Math.floor(yinc);
		yinc = Math.pow(10, yinc);
		if (yrange / yinc < 2)
			yinc /= 5;
		else if (yrange / yinc < 5)
			yinc /= 2;
		ymin = Math.floor(d_ymin / yinc) * yinc;
		ymax = Math.ceil(d_ymax / yinc) * yinc;
	}

	/**
	 * allow date/time formatted axis labeling
	 *
	 * @param df
	 */
	public void setAxisTimeFormat(DateFormat df) {
		d_axisTimeFormat = df;
	}

	/**
	 * create stroke object proper to series type. line style auto mode triggers
	 * either colors only, linestyles only or both, by changing stroke color or
	 * pattern.
	 *
	 * @param s
	 */
	public Stroke getStroke(ISeries s) {
		int weight = s.getWeight();
		if (weight == -1) {
			weight = getAutoWeight(s);
		}
		int style = s.getLineType();
		if (style == NO_LINE) {
			return new BasicStroke(weight);
		} else if (style == -1) {
			style = getAutoLineStyle(s);
		}

		float[] dash = { 16, 4 };
		float[] dot = { 4, 4 };
		float[] dashdot = { 15, 4, 4, 4 };
		float[] dashdotdot = { 16, 4, 4, 4, 4, 4 };

		switch (style) {
		case SOLID:
			return new BasicStroke(weight);
		case DASH:
			return new BasicStroke(weight, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, dash, 0);
		case DOT:
			return new BasicStroke(weight, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, dot, 0);
		case DASH_DOT:
			return new BasicStroke(weight, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, dashdot, 0);
		case DASH_DOT_DOT:
			return new BasicStroke(weight, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, dashdotdot, 0);
		}
		return new BasicStroke(weight);
	}

	/**
	 * draws a data series according to series properties
	 *
	 * @param gra
	 * @param series
	 */
	private void drawSeries(Graphics2D gra, ISeries series) {
		// An empty index stream draws nothing. The clip and stroke are not touched yet, so nothing
		// needs restoring.
		if (!series.getIndexes().findAny().isPresent())
			return;

		IntToDoubleFunction x = series.getX();
		IntToDoubleFunction y = series.getY();

		Stroke oldStroke = gra.getStroke();
		Color color = series.getColor();
		if (color == null) {
			color = getAutoColor(series);
		}
		gra.setPaint(color);
		// NO_LINE series get only their paint set, which leaves it in place for drawMarkers. The
		// stroke and clip are not changed, so returning early needs no restore.
		if (series.getLineType() == NO_LINE) {
			return;
		}

		Stroke stroke = getStroke(series);
		assert stroke != null;
		gra.setStroke(stroke);

		// Screen corners of the plot area: pt1 is top-left (xmin, ymax) and pt2 is bottom-right
		// (xmax, ymin), because y is flipped.
		Point2D.Double pt1 = new Point2D.Double(xmin, ymax), pt2 = new Point2D.Double(xmax, ymin);

		transform.transform(pt1, pt1);
		transform.transform(pt2, pt2);
		Shape s = gra.getClip();
		// prevent drawing out of bounds
		gra.clipRect((int) pt1.getX(), (int) pt1.getY(), (int) (pt2.getX() - pt1.getX()), (int) (pt2.getY() - pt1.getY()));

		Point2D.Double prevCoord = new Point2D.Double();
		Point2D.Double coord = new Point2D.Double();

		GeneralPath path = new GeneralPath();
		// Single-element arrays let the lambda change state, because captured locals must be
		// effectively final.
		boolean[] drawing = new boolean[] { false };
		final int[] m = new int[] { 0 };
		// Points must be visited in index order, since each segment joins a point to the one
		// before it.
		series.getIndexes().sequential().forEachOrdered(i -> {
			double lx = x.applyAsDouble(i);
			double ly = y.applyAsDouble(i);

			if (m[0] == 0) {
				// first point only becomes the start of the line to the next point
				prevCoord.setLocation(lx, ly);
				transform.transform(prevCoord, prevCoord);
			} else {
				coord.setLocation(lx, ly);
				transform.transform(coord, coord);

				// A segment is skipped only when both ends lie beyond the same edge. Segments that
				// cross an edge are kept and trimmed by the clip. Skipping breaks the path, so the
				// next visible segment starts with moveTo instead of joining across the gap.
				if ((prevCoord.x < pt1.x && coord.x < pt1.x) || (prevCoord.x > pt2.x && coord.x > pt2.x)
						|| (prevCoord.y < pt1.y && coord.y < pt1.y) || (prevCoord.y > pt2.y && coord.y > pt2.y)) {
					// segment lies entirely on one side outside the plot area
					drawing[0] = false;
				} else {
					if (!drawing[0]) {
						path.moveTo(prevCoord.x, prevCoord.y);
						drawing[0] = true;
					}
					path.lineTo(coord.x, coord.y); // draw line from last point to new one
				}

				prevCoord.setLocation(coord);
			}
			m[0]++;
		});
		gra.draw(path);
		gra.setClip(s);
		gra.setStroke(oldStroke);
	}

	private void drawMarkers(Graphics2D gra, ISeries series) {
		IntToDoubleFunction x = series.getX();
		IntToDoubleFunction y = series.getY();

		double[] coord = new double[2];
		series.getIndexes().sequential().forEachOrdered(i -> {

			double lx = x.applyAsDouble(i);
			double ly = y.applyAsDouble(i);

			// Markers use the rounded world bounds, not the clip, so points outside the axes are
			// not drawn.
			if (lx < xmin || lx > xmax || ly < ymin || ly > ymax) {
				return;
			} // range check

			coord[0] = lx;
			coord[1] = ly;
			// Transforms in place. coord is reused for every point.
			transform.transform(coord, 0, coord, 0, 1);

			int mark = series.getMarkType();
			if (mark == -1) {
				mark = getAutoMarkStyle(series);
			}
			switch (mark) {
			case SQUARE:
				drawSquare(gra, (float) coord[0], (float) coord[1], 1);
				break;
			case DIAMOND:
				drawDiamond(gra, (float) coord[0], (float) coord[1], 1);
				break;
			case TRIANGLE:
				drawTriangle(gra, (float) coord[0], (float) coord[1], 1);
				break;
			case CIRCLE:
				drawCircle(gra, (float) coord[0], (float) coord[1], 1);
				break;
			case SQUARE_OUTLINE:
				drawSquare(gra, (float) coord[0], (float) coord[1], 0);
				break;
			case DIAMOND_OUTLINE:
				drawDiamond(gra, (float) coord[0], (float) coord[1], 0);
				break;
			case TRIANGLE_OUTLINE:
				drawTriangle(gra, (float) coord[0], (float) coord[1], 0);
				break;
			case CIRCLE_OUTLINE:
				drawCircle(gra, (float) coord[0], (float) coord[1], 0);
				break;
			}
		});
	}

	private void drawSquare(Graphics2D gra, float x, float y, int filled) {
		Rectangle2D.Float square = new Rectangle2D.Float(x - 3 * d_size, y - 3 * d_size, 6 * d_size, 6 * d_size);
		if (filled == 0)
			gra.draw(square);
		else
			gra.fill(square);
	}

	private void drawDiamond(Graphics2D gra, float x, float y, int filled) {
		GeneralPath path = new GeneralPath();
		path.moveTo(x, y - 4 * d_size);
		path.lineTo(x + 4 * d_size, y);
		path.lineTo(x, y + 4 * d_size);
		path.lineTo(x - 4 * d_size, y);
		path.closePath();
		if (filled == 0)
			gra.draw(path);
		else
			gra.fill(path);
	}

	private void drawTriangle(Graphics2D gra, float x, float y, int filled) {
		GeneralPath path = new GeneralPath();
		path.moveTo(x - 4 * d_size, y + 2 * d_size);
		path.lineTo(x + 4 * d_size, y + 2 * d_size);
		path.lineTo(x, y - 4 * d_size);
		path.closePath();
		if (filled == 0)
			gra.draw(path);
		else
			gra.fill(path);
	}

	private void drawCircle(Graphics2D gra, float x, float y, int filled) {
		Arc2D.Float circle = new Arc2D.Float(x - 3.5f * d_size, y - 3.5f * d_size, 7 * d_size, 7 * d_size, 0, 360, Arc2D.OPEN);
		if (filled == 0)
			gra.draw(circle);
		else
			gra.fill(circle);
	}

	private void drawGridlines(Graphics2D gra) {
		GeneralPath path = new GeneralPath();
		// vertical gridlines
		int numGrids = (int) ((xmax - xmin) / xinc);
		for (int i = 1; i < numGrids; i++) {
			path.moveTo((float) (xmin + i * xinc), (float) ymin);
			path.lineTo((float) (xmin + i * xinc), (float) ymax);
		}
		path.transform(transform);
		gra.draw(path);
		path.reset();
		// horiz gridlines
		numGrids = (int) ((ymax - ymin) / yinc);
		for (int i = 1; i < numGrids; i++) {
			path.moveTo((float) (xmin), (float) (ymin + i * yinc));
			path.lineTo((float) (xmax), (float) (ymin + i * yinc));
		}

		path.transform(transform);
		gra.draw(path);
	}

	/**
	 * draws axes with ticks
	 *
	 * @param gra
	 */
	private void drawAxes(Graphics2D gra) {
		// The x axis sits at y=0 when 0 is within the y range, and otherwise at the nearest bound.
		// The y axis follows the same rule using x=0.
		Point2D x1 = new Point2D.Double(xmin, 0), x2 = new Point2D.Double(xmax, 0);
		if (ymax < 0) {
			x1.setLocation(xmin, ymax);
			x2.setLocation(xmax, ymax);
		} else if (ymin > 0) {
			x1.setLocation(xmin, ymin);
			x2.setLocation(xmax, ymin);
		}
		Point2D y1 = new Point2D.Double(0, ymin), y2 = new Point2D.Double(0, ymax);
		if (xmax < 0) {
			y1.setLocation(xmax, ymin);
			y2.setLocation(xmax, ymax);
		} else if (xmin > 0) {
			y1.setLocation(xmin, ymin);
			y2.setLocation(xmin, ymax);
		}

		Point2D.Double x1n = new Point2D.Double(), x2n = new Point2D.Double();
		Point2D.Double y1n = new Point2D.Double(), y2n = new Point2D.Double();
		transform.transform(x1, x1n);
		transform.transform(x2, x2n);
		transform.transform(y1, y1n);
		transform.transform(y2, y2n);
		// The untransformed lines keep the world y of the x axis and the world x of the y axis, so
		// ticks can be placed by transforming world points.
		Line2D.Double xAxis = new Line2D.Double(x1, x2);
		Line2D.Double yAxis = new Line2D.Double(y1, y2);
		Line2D.Double xAxis2 = new Line2D.Double(x1n, x2n);
		Line2D.Double yAxis2 = new Line2D.Double(y1n, y2n);

		// draw x and y axis.
		gra.draw(xAxis2);
		gra.draw(yAxis2);

		// axes tics
		NumberFormat nf = NumberFormat.getNumberInstance();
		((DecimalFormat) nf).applyPattern("0.00E00");

		Point2D.Double pt = new Point2D.Double();
		GeneralPath ticks = new GeneralPath();
		int numGrids = (int) ((xmax - xmin) / xinc);
		for (int i = 0; i <= numGrids; i++) {
			pt.x = xmin + i * xinc;
			pt.y = xAxis.y1;
			transform.transform(pt, pt);
			ticks.moveTo((float) (pt.x), (float) (pt.y - 4 * d_size));
			ticks.lineTo((float) (pt.x), (float) (pt.y + 4 * d_size));
		}
		gra.draw(ticks);
		ticks.reset();

		numGrids = (int) ((ymax - ymin) / yinc);
		for (int i = 0; i <= numGrids; i++) {
			pt.x = yAxis.x1;
			pt.y = ymin + i * yinc;
			transform.transform(pt, pt);
			ticks.moveTo((float) (pt.x - 4 * d_size), (float) (pt.y));
			ticks.lineTo((float) (pt.x + 4 * d_size), (float) (pt.y));
		}
		gra.draw(ticks);

		pt.x = (xmin + xmax) / 2;
		pt.y = xAxis.y1;
		if (d_gridlines != 0)
			pt.y = ymin;

		pt.y = (ymin + ymax) / 2;
		pt.x = xmin;
		transform.transform(pt, pt);
	}

	/**
	 * draw axis value labels and axis titles
	 *
	 * @param gra
	 */
	private void drawLabels(Graphics2D gra) {
		NumberFormat nf = NumberFormat.getNumberInstance();
		((DecimalFormat) nf).applyPattern("0.00E00");

		Point2D.Double pt = new Point2D.Double();

		int numGrids = (int) ((xmax - xmin) / xinc);
		double xAxisLoc = 0;
		int align = TOP;
		float offset = 8 * d_size;
		// When the whole y range is at or below zero, labels go above the axis at ymax, so the
		// offset is negated. Gridlines move the labels to ymin, beneath the frame.
		if (ymax <= 0) {
			xAxisLoc = ymax;
			align = BOTTOM;
			offset = -offset;
		} else if (ymin > 0 || d_gridlines != 0)
			xAxisLoc = ymin;

		if (d_axisTimeFormat != null) {
			gra.setFont(new Font("SansSerif", Font.PLAIN, (int) (10 * d_size)));
			for (int i = 0; i <= numGrids; i++) {
				pt.x = xmin + i * xinc;
				pt.y = xAxisLoc;
				transform.transform(pt, pt);
				// x values are read as epoch milliseconds when a time format is set.
				drawText(gra, d_axisTimeFormat.format(new Date((long) (xmin + i * xinc))), (float) pt.x, (float) pt.y + offset,
						align);
			}
		} else {
			gra.setFont(new Font("SansSerif", Font.PLAIN, (int) (14 * d_size)));
			for (int i = 0; i <= numGrids; i++) {
				pt.x = xmin + i * xinc;
				pt.y = xAxisLoc;
				transform.transform(pt, pt);
				drawText(gra, Global.formatGraph(xmin + i * xinc), (float) pt.x, (float) pt.y + offset, align);
			}
		}

		numGrids = (int) ((ymax - ymin) / yinc);
		double yAxisLoc = 0;
		align = RIGHT;
		offset = -10 * d_size;
		if (xmax < 0) {
			yAxisLoc = xmax;
			align = LEFT;
			offset = -offset;
		} else if (xmin > 0 || d_gridlines != 0) {
			yAxisLoc = xmin;
		}

		for (int i = 0; i <= numGrids; i++) {
			pt.x = yAxisLoc;
			pt.y = ymin + i * yinc;
			transform.transform(pt, pt);
			drawText(gra, Global.formatGraph(ymin + i * yinc), (float) pt.x + offset, (float) pt.y, align);
		}

		// x label
		pt.x = (xmin + xmax) / 2;
		pt.y = ymin;
		transform.transform(pt, pt);

		gra.setFont(new Font("SansSerif", Font.PLAIN, (int) (18 * d_size)));
		drawText(gra, d_xTitle, (float) pt.x, (float) pt.y + 25 * d_size, TOP);

		// y label. change transform to rotate label
		pt.y = (ymin + ymax) / 2;
		pt.x = xmin;
		transform.transform(pt, pt);
		AffineTransform oldTransform = gra.getTransform();
		AffineTransform newTransform = (AffineTransform) oldTransform.clone();
		// Rotating -90° about the anchor makes the y title read bottom to top.
		newTransform.rotate(-Math.PI / 2, pt.x, pt.y);
		gra.setTransform(newTransform);
		drawText(gra, d_yTitle, (float) pt.x, (float) (pt.y - 75 * d_size), BOTTOM);
		gra.setTransform(oldTransform);
	}

	/**
	 * draw text aligned relative to x,y
	 *
	 * @param gra graphics context
	 * @param str string to draw
	 * @param x x location
	 * @param y y location
	 * @param align alignment relative to x, y. see enums
	 */
	private void drawText(Graphics2D gra, String str, float x, float y, int align) {
		FontMetrics fm = gra.getFontMetrics();
		int height = fm.getAscent(), width = fm.stringWidth(str);
		switch (align) {
		case TOP:
			// TOP centres horizontally and hangs the text below y. LEFT and RIGHT centre on y by
			// ascent. BOTTOM centres horizontally with the baseline at y.
			x = (int) (x - width / 2.0);
			y += height;
			break;
		case LEFT:
			y += (int) (height / 2.0);
			break;
		case RIGHT:
			x -= width;
			y += (int) (height / 2.0);
			break;
		case BOTTOM:
			x -= (int) (width / 2.0);
			break;
		}
		gra.drawString(str, x, y);
	}

	/**
	 * Draw an annotation on graphic context.
	 *
	 * @param g
	 * @param a
	 */
	public void drawAnnotation(Graphics2D g, Annotation a) {
		if (inverse == null)
			return;

		double x = a.point.getX(), y = a.point.getY();
		double r = 6; // radius
		// Converts pixel radii to world units through the inverse scale, so after applying
		// transform the circles come out 6 and 4 pixels wide regardless of zoom.
		double wxr = Math.abs(inverse.getScaleX() * r);
		double wyr = Math.abs(inverse.getScaleY() * r);
		Arc2D circleBack = new Arc2D.Double(x - wxr, y - wyr, 2 * wxr, 2 * wyr, 0, 360, Arc2D.OPEN);

		r = 4; // radius
		wxr = Math.abs(inverse.getScaleX() * r);
		wyr = Math.abs(inverse.getScaleY() * r);
		Arc2D circleFore = new Arc2D.Double(x - wxr, y - wyr, 2 * wxr, 2 * wyr, 0, 360, Arc2D.OPEN);

		AffineTransform old = new AffineTransform(g.getTransform());
		// Circles are built in world units and drawn through transform. The text below is placed
		// in screen space after the old transform is restored.
		g.transform(transform);

		g.setColor(SystemColor.window);
		g.fill(circleBack);
		g.setColor(a.color);
		g.fill(circleFore);

		g.setTransform(old);

		// Font scale is capped at 0.8 so annotation text stops growing on wide panels.
		g.setFont(new Font("Monospaced", Font.PLAIN, (int) (18 * Math.min(0.8, d_size))));
		FontMetrics fMetrics = g.getFontMetrics();
		Rectangle2D strRect = fMetrics.getStringBounds(a.text, g);
		g.setColor(SystemColor.windowText);
		Point2D textPoint = new Point2D.Double(x, y);
		transform.transform(textPoint, textPoint);
		g.drawString(a.text, (float) (textPoint.getX() - strRect.getWidth() / 2),
				(float) (textPoint.getY() - strRect.getHeight() / 2));
	}

	public void drawLegend(Graphics2D g) {
		if (series.isEmpty())
			return;

		int textWidth = 0;
		g.setFont(new Font("Monospaced", Font.PLAIN, (int) (18 * Math.min(0.8, d_size))));
		FontMetrics fm = g.getFontMetrics();

		for (ISeries s : series) {
			textWidth = Math.max(textWidth, fm.stringWidth(s.getName()));
		}

		// Rows are laid out from the right edge, using the widest name. The sample line starts at
		// leftBoundX and is drawn under the text, not beside it.
		int rowHeight = fm.getMaxAscent() + fm.getMaxDescent() + 6; // pix
		int leftBoundX = getWidth() - 12 - textWidth;
		int top = (int) (10 * d_size) + 2 * rowHeight;
		int lineLen = 40; // pix

		for (ISeries s : series) {
			// Sets the stroke and colour on the caller's context without restoring them.
			g.setStroke(getStroke(s));
			Color color = s.getColor();
			if (color == null) {
				color = getAutoColor(s);
			}
			g.setColor(color);

			Line2D line = new Line2D.Double(leftBoundX, top + rowHeight / 2, leftBoundX + lineLen, top + rowHeight / 2);
			g.draw(line);

			g.setColor(SystemColor.windowText);

			drawText(g, s.getName(), leftBoundX, top, LEFT);

			top += rowHeight; // increment for next row
		}
	}

	/**
	 * override paint in order to draw new points, update bounds, labels, etc when graph is repainted
	 */
	@Override
	public void paint(Graphics g) {
		// size elements proportional to current width of graph area.
		d_size = getWidth() / 800.0F;

		// Must run before any drawing, because every draw step reads transform and the rounded
		// bounds.
		updateTransform();
		Graphics2D gra = (Graphics2D) g;

		// turn off antialiasing for background, gridlines and axes
		gra.addRenderingHints(AA_OFF);

		gra.setColor(SystemColor.window);
		gra.fill(new Rectangle(getSize()));

		Rectangle2D rect = new Rectangle2D.Double(xmin, ymin, xmax - xmin, ymax - ymin);

		gra.setColor(SystemColor.windowText);
		// Transforms the corner points but keeps neither result.
		Point2D.Double pt = new Point2D.Double(xmin, ymin);
		transform.transform(pt, pt);
		pt.x = xmax;
		pt.y = ymax;
		transform.transform(pt, pt);

		if (d_gridlines != 0) {
			gra.setPaint(Color.gray);
			drawGridlines(gra);
			gra.setPaint(Color.black);
			gra.draw(transform.createTransformedShape(rect));
		}
		gra.setStroke(new BasicStroke(2));
		// Drawn before series so data lines paint over the axes.
		drawAxes(gra);

		// turn on antialiasing for drawing data
		gra.addRenderingHints(AA_ON);
		gra.setPaint(Color.blue);
		gra.setStroke(new BasicStroke(1));

		// draw data series with markers
		for (ISeries s : series) {
			drawSeries(gra, s);
			drawMarkers(gra, s);
		}

		gra.addRenderingHints(AA_OFF);
		gra.setPaint(Color.black);

		drawLabels(gra);

		gra.setFont(new Font("SansSerif", Font.PLAIN, (int) (24 * d_size)).deriveFont(Font.BOLD));
		drawText(gra, d_title, (float) (getSize().width / 2.0), 10 * d_size, TOP);

		for (Annotation a : d_annotations) {
			drawAnnotation(gra, a);
		}
		if (d_showLegend)
			drawLegend(gra);
	}

	public void setTitle(String title) {
		d_title = title;
	}

	public void setXTitle(String title) {
		d_xTitle = title;
	}

	public void setYTitle(String title) {
		d_yTitle = title;
	}

	//---------------------------------------------------------------------------------------------------------------

	private int getAutoMarkStyle(ISeries s) {
		// Auto styles cycle by series id. A negative id would give a negative index and throw.
		return markers[s.getId() % markers.length];
	}

	private Color getAutoColor(ISeries s) {
		if (d_autoMode == PATTERNS)
			return colors[0];
		return colors[s.getId() % colors.length];
	}

	private int getAutoLineStyle(ISeries s) {
		if (d_autoMode == COLORS)
			return SOLID;
		else if (d_autoMode == PATTERNS)
			return styles[s.getId() % styles.length];
		else
			return styles[(s.getId() / colors.length) % styles.length];
	}

	private int getAutoWeight(ISeries s) {
		if (d_autoMode == COLORS)
			return weights[(s.getId() / colors.length) % weights.length];
		else if (d_autoMode == PATTERNS)
			return weights[(s.getId() / styles.length) % weights.length];
		else
			return weights[(s.getId() / colors.length / styles.length) % weights.length];
	}

	//---------------------------------------------------------------------------------------------------------------

	public static class PickPointVal {
		public ISeries series = null;
		public int i = -1;
	}

	/**
	 * Pick a point in the graph with tolerance defined in pixels.
	 *
	 * @param sx Screen x location
	 * @param sy Screen y location
	 * @param pxTol Screen pixel tolerance
	 * @param dest
	 * @return
	 */
	public boolean pickPoint(int sx, int sy, int pxTol, PickPointVal dest) {
		assert dest != null;

		Point2D ptScreen = new Point2D.Double(sx, sy);
		Point2D ptWorld = new Point2D.Double();
		Point2D tolWorld = null;
		try {
			inverse.transform(ptScreen, ptWorld);
			// Tolerance is the pixel tolerance scaled per axis into world units. Its length
			// becomes the initial search radius.
			tolWorld = new Point2D.Double(inverse.getScaleX() * pxTol, inverse.getScaleY() * pxTol);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		final double[] distMin = new double[] { tolWorld.distance(0, 0) };
		final ISeries[] seriesMin = new ISeries[] { null };
		final int[] ixMin = new int[] { -1 };

		for (ISeries s : series) {
			IntToDoubleFunction xs = s.getX();
			IntToDoubleFunction ys = s.getY();
			s.getIndexes().sequential().forEachOrdered(i -> {

				double dist = ptWorld.distance(xs.applyAsDouble(i), ys.applyAsDouble(i));
				// Uses <= so on ties the later point wins, in series order and then index order.
				if (dist <= distMin[0]) {
					distMin[0] = dist;
					seriesMin[0] = s;
					ixMin[0] = i;
				}
			});
		}

		if (seriesMin[0] != null) {
			dest.series = seriesMin[0];
			dest.i = ixMin[0];
			return true;
		}
		return false;
	}

	//---------------------------------------------------------------------------------------------------------------

	public static class Annotation {
		public final String text;
		public final Point2D point;
		public final Color color;

		public Annotation(String text, Point2D point, Color color) {
			this.text = text;
			this.point = point;
			this.color = color;
		}
	}
}
