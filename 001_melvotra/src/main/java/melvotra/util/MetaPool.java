package melvotra.util;

import java.io.Serializable;

/**
 * The holder of the keys of one kind of {@link Meta}; subclasses declare the keys.
 */
public class MetaPool implements Serializable {
	/**
	 * A fixed serial version, so stored pools match this class when read back.
	 */
	private static final long serialVersionUID = 1L;
}
