/*
 * Kept so that old streams still load: readResolve logs a notice and hands back a new
 * SeqOccNameGen instead.
 */
package merlin.legacy.v0015.data;

import java.io.ObjectStreamException;
import java.io.Serializable;

import merlin.data.SeqOccNameGen;

public class BabyNameGen implements Serializable {
	static final long serialVersionUID = 1L;
	
    private Object readResolve() throws ObjectStreamException {
    	System.err.println("Found a BabyNameGen");
    	return new SeqOccNameGen("", 5);
    }

}
