/*
 * Occupant count given as a fixed number; equals and hashCode depend only on count, which is a
 * public mutable field.
 */
package merlin.data.egress.agents;

public class ConstOccCount implements IOccCount {
	static final long serialVersionUID = 1L;
  	public int count;
    public ConstOccCount(int count) {
    	this.count = count;
    }

    public int hashCode() {
		return 0x8342 + count;
    }

    public boolean equals(Object obj) {
    	return obj == this ||
               (obj instanceof ConstOccCount &&
                ((ConstOccCount)obj).count == count);
    }

};
