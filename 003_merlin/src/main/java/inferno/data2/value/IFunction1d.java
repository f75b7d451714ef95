package inferno.data2.value;

import org.json.simple.JSONObject;

/**
 * Basic interface for defining a (scalar) function y(x).
 *
 */
public interface IFunction1d {
	/**
	 * Integrates the function from one point to another
	 * @param from starting point
	 * @param to ending point
	 * @return integral of the function over [from, to]
	 */
	public double getAUC(double from, double to);

	/**
	 * Gets the value of the function at x
	 * @param x the point to evaluate at
	 * @return the function value at x
	 */
	public double get(double x);
	
	/**
	 * Returns a representation of this value function as a JSONObject
	 * @return json object 
	 */
	public JSONObject toJson();

}
