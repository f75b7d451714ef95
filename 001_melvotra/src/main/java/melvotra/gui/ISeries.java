package melvotra.gui;

import java.awt.Color;
import java.util.function.IntToDoubleFunction;
import java.util.stream.IntStream;

/**
 * A data series of a Graph: the points are (x(i), y(i)) for the indexes i, drawn in order.
 */
public interface ISeries
{
	/** A number unique to the series (picks its automatic colour and style). */
	public int getId();

	public String getName();

	/**
	 * The order of the indexes is the drawing order; getX and getY map each index to its
	 * coordinates.
	 */
	public IntStream getIndexes();

	public IntToDoubleFunction getX();

	public IntToDoubleFunction getY();

	public double getMinX();

	public double getMaxX();

	public double getMinY();

	public double getMaxY();

	public Color getColor();

	/** Graph line style (Graph.NO_LINE for marks only). */
	public int getLineType();

	/** Graph mark style. */
	public int getMarkType();

	/** Line width. */
	public int getWeight();

	public boolean isEmpty();
}
