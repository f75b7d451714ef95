package inferno.sim;

public interface ISearchFunc {
    /** Whether the available objects are satisfactory. */
    boolean isGoal(Object objects);
}
