package melvotra.scene3d.navtools;

/**
 * How a tool snaps the cursor to geometry.
 */
public enum SnapMode
{
    /** No snapping. */
    NONE( false ),
    /** Snaps to anything. */
    ANY( false ),
    /** Snaps only to what the tool's filter accepts. */
    FILTERED_ONE_PASS( true ),
    /** Snaps to anything, then to what the filter accepts at that place. */
    FILTERED_TWO_PASS( true );

    /** Whether the mode needs a filter. */
    public final boolean requiresFilter;

    /**
     * Filtered modes have requiresFilter true; NONE and ANY need no filter.
     */
    private SnapMode( boolean requiresFilter ) {
        this.requiresFilter = requiresFilter;
    }
}
