/*
 * Two shared toggle actions choose between SI and English units. Selecting one sets the data's
 * unit system and saves its name in the preferences. A static observer watches for unit-system
 * changes on MerlinData channels and marks the matching action selected. A one-permit semaphore is
 * taken without waiting in both directions, so each path returns early while the other holds it.
 */
package merlin.actions;

import java.util.concurrent.Semaphore;

import javax.swing.Action;
import javax.swing.Icon;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.unitsystem.EnglishUS;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;

import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.IEventObserver;

/**
 * This action toggles between two unit systems. Selecting either one will
 * unselect the other (so that one of the group is always selected).
 */
@SuppressWarnings("serial")
public class UnitsAction extends AMerlinBoolAction
{
    public static final Icon ICON_EN = UIHook.loadIcon("merlin/icons/en16.png");
    public static final Icon ICON_SI = UIHook.loadIcon("merlin/icons/si16.png");

    /**
     * Each action starts selected only if its unit system is the data's current one, as computed
     * in the constructor.
     */
    public static final UnitsAction SI_ACTION = new UnitsAction(SIUS.getInstance(), Intl.intl("SI"), ICON_SI);
    
    public static final UnitsAction ENGLISH_ACTION = new UnitsAction(EnglishUS.getInstance(), Intl.intl("English"), ICON_EN);

    /**
     * Used only through tryAcquire, never a blocking acquire; a failed attempt means the other
     * path is already running, and the work is skipped.
     */
    private static Semaphore d_lock = new Semaphore(1);

    private static final IEventObserver s_actionUpdator = new IEventObserver() {
        @Override
        public void update(Events events)
        {
            for (EventChannel<? extends MerlinData> channel: events.getAffectedChannels(MerlinData.class))
            {
                if (!channel.hasChangedObjs(MerlinData.UNITSYSTEM_CHANGED)) continue;

                // The first channel reporting UNITSYSTEM_CHANGED decides; the method returns after
                // it whether or not the permit was available.
                if (!d_lock.tryAcquire()) return;
                
                MerlinApp app = MerlinApp.getApp();
                if (app.getUnitSystem() == SIUS.getInstance())
                {
                    SI_ACTION.setSelected(true);
                }
                else
                {
                    ENGLISH_ACTION.setSelected(true);
                }
                
                d_lock.release();
                return;
            }
        }
    };

    /**
     * The observer is registered when the class loads, which requires MerlinApp.getApp() to
     * already have its data.
     */
    static 
    {
        MerlinApp.getApp().getData().getEvents().addObserver(s_actionUpdator);
    }
    
    public UnitSystem d_unitSys;

    
    public UnitsAction(UnitSystem unitSystem, String menuStr, Icon ico)
    {
        super(true, menuStr, MerlinApp.getApp().getData().getUnitSystem() == unitSystem, ico);
        putValue(Action.SHORT_DESCRIPTION, String.format(Intl.intl("Show values in %s units"), unitSystem.getSystemName()));
        d_unitSys = unitSystem;
    }
    
    @Override
    protected void stateChanged()
    {
        // While the observer holds the permit, setSelected calls reaching here skip
        // super.stateChanged, so the unit system and preference are not written again.
        if (!d_lock.tryAcquire()) return;
        super.stateChanged();
        d_lock.release();
    }

    @Override
    protected void work(MerlinData data, boolean selected)
    {
        // Deselection does nothing; only the newly selected action writes the unit system and
        // stores its name under KEY_UNITSYSTEM_PROP.
        if (selected)
        {
            MerlinApp.getApp().getData().setUnitSystem(d_unitSys);
            MerlinApp.getApp().getPrefs().set(MerlinPrefs.KEY_UNITSYSTEM_PROP, d_unitSys.getSystemName());
        }
    }
}
