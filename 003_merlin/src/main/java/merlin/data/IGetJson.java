/*
 * Contract for objects that return a string from getJson.
 */
package merlin.data;

public interface IGetJson {

	String getJson();
}
