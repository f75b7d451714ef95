/*
 * Keeps registered Swing components showing their values in the application's current unit system.
 * addComp puts a component into a static WeakHashSet and converts it at once. The single instance,
 * created when the class is initialized, observes the application data events. When any MerlinData
 * channel reports UNITSYSTEM_CHANGED, it re-runs the per-component update for each registered
 * component, and that update dispatches on the component's type.
 */
package merlin.gui;

import javax.swing.JComponent;

import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.unitsystem.UnitSystem;
import merlin.unitsystem.UnitUpdatableComponent;

import org.jscience.physics.units.Unit;

import melvotra.gui.guiUnitDoubleField;
import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.WeakHashSet;

/**
 * 
 * A static utility for updating JComponents whenever the associated {@link UnitSystem}
 * changes.
 * 
 *
 */
public class UnitUpdator implements IEventObserver
{
    private static final WeakHashSet<JComponent> s_comps = new WeakHashSet<JComponent>();
    /**
     * Creating this instance registers it as an observer, so MerlinApp's data must already exist
     * when the class is first used.
     */
    private static final UnitUpdator s_instance = new UnitUpdator();
    
    /**
     * Converting right after adding makes a newly added component match the current unit system
     * before any change event.
     */
    public static void addComp( JComponent comp )
    {
    	s_comps.add( comp );
    	update( comp );
    }
    
    public static void removeComp( JComponent comp )
    {
    	s_comps.remove( comp );
    }

    // Yes, a singleton
    public UnitUpdator()
    {
    	MerlinApp.getApp().getData().getEvents().addObserver( this );
    }
    	
	/**
	 * Returning after the first matching channel updates each component once per event batch, even
	 * if several channels report the change.
	 */
	public void update( Events events )
	{
		// data events
		for( EventChannel<? extends MerlinData> channel : events.getAffectedChannels( MerlinData.class ) )
		{
			if( channel.hasChangedObjs(MerlinData.UNITSYSTEM_CHANGED) )
			{
				for( JComponent comp : s_comps )
					update( comp );
				return;
			}
		}
	}
	
	/**
	 * guiUnitDoubleField is checked first; a component of neither type is left as it is.
	 */
	private static void update( JComponent comp )
	{
		if( comp instanceof guiUnitDoubleField )
			update( (guiUnitDoubleField)comp );
		else if( comp instanceof UnitUpdatableComponent )
			update( (UnitUpdatableComponent)comp );
	}
	
	/**
	 * Finds the type of the editor's current display unit and passes the current system's unit of
	 * that same type to the editor.
	 */
	private static void update( UnitUpdatableComponent editor )
	{
	    UnitSystem currus = MerlinApp.getApp().getUnitSystem();
	    Unit newu = currus.getUnit( UnitSystem.getType(editor.getDisplayUnit()) );
	    editor.update(newu);
	}
	
    public static void update( guiUnitDoubleField field )
    {
        Unit u = field.getDisplayUnit();
        int type = UnitSystem.getType(u);
        // A type of -1 means the unit's type was not found; the field is logged and left in its
        // old unit.
        if( type == -1 )
        {
            System.err.println( "Couldn't find unit type for "+u );
            return;
        }
        UnitSystem currus = MerlinApp.getApp().getUnitSystem();
        Unit newu = currus.getUnit( type );
        
        field.setDisplayUnit( newu );
    }
}
