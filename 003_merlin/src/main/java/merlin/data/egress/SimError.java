/*
 * Reports a simulation problem as a Warning with a severity Level, cause and fix text, and the
 * model objects involved. getWarningInfo adds one more kind of info to the base lookup: a joined
 * list of those objects' names.
 */
package merlin.data.egress;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import merlin.data.IMerlinObj;
import merlin.data.INamed;

import melvotra.util.Warning;

public class SimError extends Warning {
	
	public static enum Level implements Comparable<Level> {
		MODERATE(5), CRITICAL(10);
		public final int severity; 
		private Level(int severity) {
			 this.severity = severity;
		}
	};		
	
	public static final int WARNINGINFO_OBJS = 2;

	public final Level level;
	public final String cause;
	public final String fix;
	public final Collection<? extends IMerlinObj> causeObjs;

	

	/**
	 * The array is wrapped by Arrays.asList, so causeObjs is a fixed-size list backed by it.
	 */
	public SimError(final Level level, 
					final String cause, final String fix, 
					final IMerlinObj... causeObjs) {
		this(level, cause, fix, Arrays.asList(causeObjs));
	}

	public SimError(final Level level, 
					final String cause, final String fix, 
					final Collection<? extends IMerlinObj> causeObjs) {
		super(cause, fix);
		this.level = level;
		this.cause = cause;
		this.fix = fix;
		this.causeObjs = causeObjs;
	}
	
	@Override
	public Comparable<?> getWarningInfo(int type) {
	  // Objects that are not INamed contribute empty strings, so named A, unnamed, named B gives
	  // "A; ; B".
	  if (type == WARNINGINFO_OBJS) {
	          List<String> names = causeObjs.stream()
             .map( o -> o instanceof INamed ? ((INamed)o).getName() : "")
             .collect(Collectors.toList());
	    return String.join("; ", names);
	  }
	  return super.getWarningInfo(type);
	}
}
