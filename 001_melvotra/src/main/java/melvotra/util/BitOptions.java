/*
 * Wraps one long as a mutable set of flag bits. Setters return the same instance so calls can be
 * chained, and queries test a mask for all or any of its bits.
 */
package melvotra.util;

public class BitOptions {
	private long d_options;
	
	public BitOptions() {
		this(0L);
	}
	
	public BitOptions(long options) {
		d_options= options;
	}
	
	public int getNumSet() {
		return Long.bitCount(d_options);
	}
	
	public BitOptions set(long options, boolean val) {
		if (val)
			d_options|= options;
		else
			d_options&= ~options;
		return this;
	}
	
	public boolean getAll(long options) {
		// Every bit of the mask must be set, so an empty mask of 0 always returns true.
		return (d_options & options)==options;
	}
	
	public boolean get(long option) {
		return getAll(option);
	}
	
	public boolean getAny(long options) {
		return (d_options & options)!=0L;
	}
	
	public BitOptions invertEq() {
		d_options^= 0xFFFFFFFFFFFFFFFFl;
		return this;
	}
	
	public long getRaw() {
		return d_options;
	}
	
	public BitOptions setRaw(long options) {
		d_options= options;
		return this;
	}
}
