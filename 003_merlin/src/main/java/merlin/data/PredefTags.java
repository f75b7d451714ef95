package merlin.data;

/**
 * Holds information on Merlin pre-defined tags.
 * This class stores the safe tag identifier.
 */
public class PredefTags
{
    /**
     * Tag identifier value is compared as is.
     */
    public static final String SAFE = "safe";
}
