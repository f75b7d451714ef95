package eltabex.io.eltabexV5V6;

/**
 * Fills in a reference to a converted object once every object has been converted.
 */
public interface DelayedLoader extends Runnable
{
}
