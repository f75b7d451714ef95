/*
 * Holds suppliers of an index stream and of x and y functions, plus fixed drawing attributes
 * (colour, mark, line type, weight). open() pulls the data into fields and close() nulls them
 * again; the index array alone decides whether the series counts as open. The bounds are worked
 * out lazily by makeBoundsValid() and cached until setData() clears them, so they survive close().
 * The data accessors and state changes share the instance lock.
 */
package melvotra.gui;

import java.awt.Color;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntToDoubleFunction;
import java.util.function.Supplier;
import java.util.stream.IntStream;

/**
 * A light-weight series: it holds only the suppliers of its data, and takes the data from them
 * when opened (open), dropping it again when closed. Its bounds are worked out from the data.
 */
public class LWSeries implements ISeries
{
	/**
	 * One counter shared by every series, so each new series takes the next id, starting at 0.
	 */
	private static final AtomicInteger s_nextId = new AtomicInteger();

	private final int d_id = s_nextId.getAndIncrement();
	private Supplier<IntStream> d_indexesSrc;
	private Supplier<IntToDoubleFunction> d_xSrc;
	private Supplier<IntToDoubleFunction> d_ySrc;
	private String d_name;
	private final Color d_color;
	private final int d_markType;
	private final int d_lineType;
	private final int d_weight;

	private int[] d_indexes;
	private IntToDoubleFunction d_x;
	private IntToDoubleFunction d_y;
	/**
	 * Only setData() clears this flag; close() leaves it set, so bounds found while open stay
	 * valid after the data is dropped.
	 */
	private boolean d_boundsValid = false;
	private double d_minX, d_maxX, d_minY, d_maxY;

	public LWSeries(Supplier<IntStream> indexesSrc, Supplier<IntToDoubleFunction> xSrc,
		Supplier<IntToDoubleFunction> ySrc, String name, Color color, int markType, int lineType,
		int weight)
	{
		d_indexesSrc = indexesSrc;
		d_xSrc = xSrc;
		d_ySrc = ySrc;
		d_name = name;
		d_color = color;
		d_markType = markType;
		d_lineType = lineType;
		d_weight = weight;
	}

	/** Takes the data from the suppliers. */
	public synchronized void open()
	{
		// The stream is turned into an array so the indexes can be walked more than once; a stream
		// can be consumed only once.
		d_indexes = d_indexesSrc.get().toArray();
		d_x = d_xSrc.get();
		d_y = d_ySrc.get();
	}

	/** Drops the data (the bounds stay known). */
	public synchronized void close()
	{
		d_indexes = null;
		d_x = null;
		d_y = null;
	}

	public synchronized boolean isOpen()
	{
		return d_indexes != null;
	}

	/** Replaces the data suppliers; an open series takes the new data at once. */
	public synchronized void setData(Supplier<IntStream> indexesSrc, Supplier<IntToDoubleFunction> xSrc,
		Supplier<IntToDoubleFunction> ySrc)
	{
		// Read before the suppliers are replaced, so the series reopens only if it was open
		// already.
		boolean open = isOpen();
		d_indexesSrc = indexesSrc;
		d_xSrc = xSrc;
		d_ySrc = ySrc;
		d_boundsValid = false;
		if (open)
			open();
	}

	public Supplier<IntStream> getIndexesSrc()
	{
		return d_indexesSrc;
	}

	public Supplier<IntToDoubleFunction> getXSrc()
	{
		return d_xSrc;
	}

	public Supplier<IntToDoubleFunction> getYSrc()
	{
		return d_ySrc;
	}

	/** Works out the bounds from the data (reading it if the series is closed). */
	public synchronized void makeBoundsValid()
	{
		if (d_boundsValid)
			return;
		// When closed, the data is read into locals only, so the series stays closed afterwards.
		int[] ixes = d_indexes != null ? d_indexes : d_indexesSrc.get().toArray();
		IntToDoubleFunction x = d_x != null ? d_x : d_xSrc.get();
		IntToDoubleFunction y = d_y != null ? d_y : d_ySrc.get();
		// Starting from the infinities lets the first point set both min and max; for x values 3
		// then 1, minX goes inf, 3, 1 and maxX goes -inf, 3, 3.
		d_minX = d_minY = Double.POSITIVE_INFINITY;
		d_maxX = d_maxY = Double.NEGATIVE_INFINITY;
		for (int i : ixes)
		{
			double xv = x.applyAsDouble(i), yv = y.applyAsDouble(i);
			d_minX = Math.min(d_minX, xv);
			d_maxX = Math.max(d_maxX, xv);
			d_minY = Math.min(d_minY, yv);
			d_maxY = Math.max(d_maxY, yv);
		}
		// With no indexes the loop leaves the infinities in place, so all four bounds are set to 0
		// to keep them finite.
		if (ixes.length == 0)
			d_minX = d_maxX = d_minY = d_maxY = 0;
		d_boundsValid = true;
	}

	@Override
	public int getId()
	{
		return d_id;
	}

	@Override
	public String getName()
	{
		return d_name;
	}

	public void setName(String name)
	{
		d_name = name;
	}

	@Override
	public synchronized IntStream getIndexes()
	{
		// A closed series gives an empty stream rather than null.
		return d_indexes == null ? IntStream.empty() : IntStream.of(d_indexes);
	}

	@Override
	public synchronized IntToDoubleFunction getX()
	{
		// Null while the series is closed, unlike getIndexes().
		return d_x;
	}

	@Override
	public synchronized IntToDoubleFunction getY()
	{
		return d_y;
	}

	@Override
	public double getMinX()
	{
		makeBoundsValid();
		return d_minX;
	}

	@Override
	public double getMaxX()
	{
		makeBoundsValid();
		return d_maxX;
	}

	@Override
	public double getMinY()
	{
		makeBoundsValid();
		return d_minY;
	}

	@Override
	public double getMaxY()
	{
		makeBoundsValid();
		return d_maxY;
	}

	@Override
	public Color getColor()
	{
		return d_color;
	}

	@Override
	public int getLineType()
	{
		return d_lineType;
	}

	@Override
	public int getMarkType()
	{
		return d_markType;
	}

	@Override
	public int getWeight()
	{
		return d_weight;
	}

	@Override
	public synchronized boolean isEmpty()
	{
		// A closed series counts as empty, even when its suppliers would give data.
		return d_indexes == null || d_indexes.length == 0;
	}

	@Override
	public String toString()
	{
		return d_name;
	}
}
