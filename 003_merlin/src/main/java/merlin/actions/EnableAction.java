/*
 * Provides the Enable and Disable commands for composite elements and keeps each command's
 * availability in step with the selection. Each instance watches the data's event stream and
 * re-checks availability when relevant changes arrive. When run, it gathers the deep selection,
 * adds connected objects whose enabled flag would also have to change, refuses to disable objects
 * that behavior actions reference, and asks the user to confirm any spread to connected objects.
 * It then writes the new flag to every gathered object inside one undo step and one write lock.
 */
package merlin.actions;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.AMerlinObj;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.geom.AEgressComp;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.util.Dependencies;

import melvotra.gui.GridBagHelper;
import melvotra.gui.guiDialog;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IEventRecord;
import melvotra.util.IFilteredCollection;
import melvotra.util.theUtil;

public class EnableAction extends AMerlinOp implements IEventObserver {

    /**
     * Both hooks are built while the class initialises, and each constructor reaches into the
     * application's data, so the application and its data must exist before this class is loaded.
     */
    public static final UIHook UI_ENABLE_HOOK = new UIHook(new EnableAction(true), Intl
            .intl("Enable"));
    public static final UIHook UI_DISABLE_HOOK = new UIHook(new EnableAction(false), Intl
            .intl("Disable"));

    /**
     * Value written to the ENABLED property: true for the Enable command, false for Disable.
     */
    private final boolean d_enable;

    public EnableAction(boolean enable) {
        d_enable = enable;

        MerlinApp.getApp().getData().getEvents().addObserver(this);
        updateEnabled();
    }

    @Override
    public void update(Events events) {
        IEventRecord<? extends ICompElement> evts = events.getEvents(ICompElement.class);
        // Only selection changes, changes to the enabled property, and additions or removals of
        // composite elements can alter the outcome of updateEnabled, so other events are ignored.
        if (evts.hasChangedObjs(MerlinData.SELECTION_CHANGED, MerlinData.ENABLED) || evts.hasRemovedObjs()
                || evts.hasAddedObjs()) {
            updateEnabled();
        }
    }

    private void updateEnabled() {
        MerlinData md = MerlinApp.getApp().getData();
        Set<ICompElement> sel = md.selection.getSelected(ICompElement.class);
        // When ENABLED is not among the property types returned for the selection, the command is
        // unavailable.
        Set<Object> sharedProps = Composite.getPropTypes(0, sel);
        if (!sharedProps.contains(MerlinData.ENABLED)) {
            setEnabled(false);
            return;
        }

        // Boolean false makes only Enable available and Boolean true only Disable; any non-Boolean
        // combined value leaves both available.
        Object val = Composite.getProperty(MerlinData.ENABLED, sel);

        if (d_enable) {
            setEnabled(!(val instanceof Boolean) || !((Boolean) val).booleanValue());
        } else {
            setEnabled(!(val instanceof Boolean) || ((Boolean) val).booleanValue());
        }
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        String undoName = d_enable ? Intl.intl("Enable") : Intl.intl("Disable");

        // The write uses getDeepSelected while updateEnabled looks at getSelected, so the set
        // changed here can differ from the set that decided availability.
        Set<ICompElement> sel = md.selection.getDeepSelected(ICompElement.class);
        // An empty result means the change was blocked or the user declined, and nothing is
        // written.
        Optional<Set<ICompElement>> allObjs = collectAndValidate(sel, app, md);

        if (allObjs.isPresent()) {
            // we now definitely have the list
            md.beginWrite();
            // The undo step is closed before the write lock is released, so the whole property
            // change is recorded as one named undo entry.
            Undo.begin(undoName);
            CompElementActions.setProperty(MerlinData.ENABLED, allObjs.get(), d_enable);
            Undo.end(md);
            md.endWrite();
        }
    }

    /**
     * Builds the full set to change: the selection first, then connected elements that would
     * otherwise stay in the opposite state. Dialogs may be shown, and Optional.empty() is returned
     * when disabling is blocked by behavior-action references or when the user rejects the
     * confirmation.
     */
    private Optional<Set<ICompElement>> collectAndValidate(Set<ICompElement> sel, MerlinApp app, MerlinData md) {

        // selected objects by type
        Collection<AEgressComp> selectedComponents = theUtil.filter(sel, AEgressComp.class);
        Collection<OccSourceObj> selectedOccSources = theUtil.filter(sel, OccSourceObj.class);
        Collection<EgressAgent> selectedAgents = theUtil.filter(sel, EgressAgent.class);

        // first, get a list of connected objs
        md.beginRead();
        Collection<AMerlinObj> connectedObjs = new LinkedHashSet<>();
        // The LinkedHashSet drops duplicates when several selected components report the same
        // connected object, and keeps first-seen order for the final result.
        for (AEgressComp comp : selectedComponents) {
            connectedObjs.addAll(comp.getConnObjectsForEnable(md));
        }
        // Only when enabling: a selected occupant source or occupant whose component is disabled
        // pulls that component in, so enabling it also enables the component; the occupant itself
        // is removed from the connected set.
        if (d_enable) {
            for (OccSourceObj occSource : selectedOccSources) {
                IEgressComp comp = (IEgressComp) occSource.getProperty(OccSourceObj.PROP_COMPONENT);
                if (comp != null && comp instanceof AEgressComp) {
                    if (!((AEgressComp) comp).isEnabled()) {
                        connectedObjs.add((AEgressComp) comp);
                        connectedObjs.remove(occSource);
                    }
                }
            }
            for (EgressAgent agent : selectedAgents) {
                IEgressOccupiable comp = agent.getRoom();
                if (comp != null && comp instanceof AEgressComp) {
                    if (!((AEgressComp) comp).isEnabled()) {
                        connectedObjs.add((AEgressComp) comp);
                        connectedObjs.remove(agent);
                    }
                }
            }

        }
        // Keeps only composite elements whose ENABLED value is a single Boolean opposite to the
        // target and that are not already selected; for example, when enabling, a connected door
        // that is already enabled, or one reporting NON_UNIFORM, is dropped.
        IFilteredCollection<AMerlinObj> connObjs = theUtil.filter(connectedObjs, o -> {

            if (!(o instanceof ICompElement)) {
                return false;
            }
            ICompElement el = (ICompElement) o;

            if (ICompElement.NOT_SUPPORTED.equals(el.getProperty(MerlinData.ENABLED))
                    || ICompElement.NON_UNIFORM.equals(el.getProperty(MerlinData.ENABLED))) {
                // only propagate to objects with a uniform enabled state
                return false;
            }
            if (((Boolean) el.getProperty(MerlinData.ENABLED)).booleanValue() == d_enable) {
                return false;
            }
            return !sel.contains(el);
        });
        md.endRead();

        // Disabling is refused when any behavior action references a selected or connected
        // component, or a selected elevator; references are collected under a read lock and
        // deduplicated in a LinkedHashSet.
        if (!sel.isEmpty() && !d_enable) {
            // we cannot disable objects that are referenced by behavior actions
            Set<IBehaviorAction> referencing = new LinkedHashSet<>();
            md.beginRead();
            Dependencies.getObjReferences(md, IEgressComp.class, (o) -> {
                return selectedComponents.contains(o)
                        || (o instanceof AMerlinObj && connObjs.contains((AMerlinObj) o));
            }, (source, target) -> {
                if (source instanceof IBehaviorAction) {
                    referencing.add((IBehaviorAction) source);
                }
            });
            Dependencies.getObjReferences(md, Elevator.class, (o) -> {
                return sel.contains(o);
            }, (source, target) -> {
                if (source instanceof IBehaviorAction) {
                    referencing.add((IBehaviorAction) source);
                }
            });
            md.endRead();
            if (!referencing.isEmpty()) {
                guiDialog dlg = new guiDialog(app.getActiveFrame(), Intl.intl("Objects cannot be disabled"),
                        17);
                GridBagHelper gb = new GridBagHelper(dlg.getDialogPane());
                gb.addRow(String.format(Intl.intl(
                        "Objects cannot be disabled, because they are referenced by %d behavior actions."),
                        referencing.size()));
                gb.addRow(Intl.intl("Select referencing behavior actions?"));
                // A dialog result of 1 replaces the selection with the referencing actions; either
                // way the operation stops without changing anything.
                if (dlg.doModal() == 1) {
                    md.beginWrite();
                    md.selection.clear();
                    md.selection.selectAll(referencing);
                    md.endWrite();
                }
                return Optional.empty();
            }

        }

        // Summarises the extra objects in the fixed order occupants, rooms, stairs/ramps, doors,
        // occupant sources, with a comma before each part after the first; for example 2 agents
        // and 1 door give "2 occupants, 1 door". Other connected types still change but are not
        // counted in the text.
        if (!connObjs.isEmpty()) {
            // connected objects will change too, so ask for confirmation
            Collection<EgressAgent> agents = theUtil.filter(connObjs, EgressAgent.class);
            Collection<EgressRoom> rooms = theUtil.filter(connObjs, EgressRoom.class);
            Collection<EgressCorridor> corridors = theUtil.filter(connObjs, EgressCorridor.class);
            Collection<EgressDoor> doors = theUtil.filter(connObjs, EgressDoor.class);
            Collection<OccSourceObj> occSources = theUtil.filter(connObjs, OccSourceObj.class);
            String connObjMsg = "";
            boolean addSep = false;

            if (!agents.isEmpty()) {
                connObjMsg += String.format(
                        agents.size() == 1 ? Intl.intl("%d occupant") : Intl.intl("%d occupants"),
                        agents.size());
                addSep = true;
            }

            if (!rooms.isEmpty()) {
                if (addSep) {
                    connObjMsg += ", ";
                }
                connObjMsg += String.format(rooms.size() == 1 ? Intl.intl("%d room") : Intl.intl("%d rooms"),
                        rooms.size());
                addSep = true;
            }

            if (!corridors.isEmpty()) {
                if (addSep) {
                    connObjMsg += ", ";
                }
                connObjMsg += String.format(
                        corridors.size() == 1 ? Intl.intl("%d stair/ramp") : Intl.intl("%d stairs/ramps"),
                        corridors.size());
                addSep = true;
            }

            if (!doors.isEmpty()) {
                if (addSep) {
                    connObjMsg += ", ";
                }
                connObjMsg += String.format(doors.size() == 1 ? Intl.intl("%d door") : Intl.intl("%d doors"),
                        doors.size());
                addSep = true;
            }

            if (!occSources.isEmpty()) {
                if (addSep) {
                    connObjMsg += ", ";
                }
                connObjMsg += String
                        .format(occSources.size() == 1 ? Intl.intl("%d occupant source")
                                : Intl.intl("%d occupant sources"), occSources.size());
                addSep = true;
            }

            String msg;
            if (d_enable) {
                msg = String.format(Intl.intl(
                        "Other connected objects (%s) will be enabled.\n Do you still want to enable selected objects?"),
                        connObjMsg);
            } else {
                msg = String.format(Intl.intl(
                        "Other connected objects (%s) will be disabled.\n Do you still want to disable selected objects?"),
                        connObjMsg);
            }
            String title = d_enable ? Intl.intl("Enable?") : Intl.intl("Disable?");
            // The confirm dialog runs through md.ui and its result is unboxed to an int; any
            // answer other than YES, including closing the dialog, cancels the whole action.
            int choice = (Integer) md
                    .ui(() -> JOptionPane.showConfirmDialog(app.getActiveFrame(), msg, title, JOptionPane.YES_NO_OPTION));

            if (choice != JOptionPane.YES_OPTION) {
                return Optional.empty();
            }
        }
        // Selected elements come first, then connected ones; the set removes any overlap.
        Set<ICompElement> collectedObjs = new LinkedHashSet<>(sel);
        connObjs.forEach(o -> collectedObjs.add((ICompElement) o));
        return Optional.of(collectedObjs);
    }

}
