package inferno.sim;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.Collection;

/**
 * Interface for an object that writes the occupant data to a file, either frames or start/stop pairs.
 */
public interface IOccDataWriter extends Serializable, Closeable {
    
    void open(Param p) throws FileNotFoundException;
 
    void addAgents(double t, Collection<OccAgent> agents);

    /** Print a header row with the titles for each column. */
    void writeHeader();
    
    /** Write info for the current frame. */
    void writeFrame(double t, boolean flush);
}
