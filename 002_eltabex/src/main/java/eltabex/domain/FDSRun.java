package eltabex.domain;

import java.io.Serializable;
import java.util.Objects;

/**
 * The last FDS run of the model: how it was run and its input file.
 */
public class FDSRun implements Serializable {
	static final long serialVersionUID = 1L;

	/** How FDS is run. */
	public enum Mode {
		/** One process. */
		SINGLE,
		/** Several MPI processes on this computer. */
		PARALLEL,
		/** MPI processes on a cluster. */
		CLUSTER,
		/** The cloud service. */
		CLOUD
	}

	/**
	 * Both fields are final, so a run record never changes. equals and hashCode use both fields,
	 * and the path may be null.
	 */
	public final Mode mode;
	/** The FDS input file, or null. */
	public final String fdsFilepath;

	public FDSRun(Mode mode, String fdsFilepath) {
		this.mode = mode;
		this.fdsFilepath = fdsFilepath;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof FDSRun && ((FDSRun)obj).mode == mode && Objects.equals(((FDSRun)obj).fdsFilepath, fdsFilepath);
	}

	@Override
	public int hashCode() {
		return Objects.hash(mode, fdsFilepath);
	}
}
