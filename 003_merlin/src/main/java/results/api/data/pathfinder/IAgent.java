/*
 * Marker type for a Pathfinder agent, with no members.
 */
package results.api.data.pathfinder;

public interface IAgent {

}
