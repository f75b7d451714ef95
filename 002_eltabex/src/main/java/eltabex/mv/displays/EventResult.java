package eltabex.mv.displays;

/**
 * What the display managers found while processing a batch of model events,
 * for the model view to act on once all managers have run.
 */
public class EventResult {
    /** the group box lists must be rebuilt */
    public boolean d_groupBoxUpdateNeeded;
    /** the selection changed */
    public boolean d_selectionChanged;
    /** the floor box must be reset */
    public boolean d_floorBoxResetNeeded;
}
