package melvotra.util;

/**
 * The older name of the identity hasher, kept because it is written in old model files.
 */
public class PtrHasher extends IdentityHasher {
	/**
	 * A fixed serial version, so stored instances still read back as this class.
	 */
	private static final long serialVersionUID = 1L;
}
