/*
 * Redistributes the occupants of the selected rooms to new random positions. The action is enabled
 * only while a selected occupiable has occupants. run shows a shared PlacementDialog, and on OK it
 * snapshots each occupant's location and orient seed, then runs OccGenerator either room by room
 * or across all selected rooms, inside one undo group and a write lock. If generation fails, the
 * snapshots are written back, the pending undo op is cleared, and a warning is queued for the
 * user.
 */
package merlin.actions;

import java.awt.Dimension;
import java.awt.Window;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.BiFunction;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.gui.guiUtil;

import melvotra.gui.GridBagHelper;
import melvotra.gui.guiButtonGroup;
import melvotra.gui.guiDialog;
import melvotra.gui.guiRadioButton;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IFilteredCollection;
import melvotra.util.Pair;

public class RandomizeOccPositions extends AMerlinOp implements IEventObserver
{
    public static final UIHook UI_HOOK = new UIHook(new RandomizeOccPositions(),
            Intl.intl("Randomize Occupants' Positions..."));

    /**
     * Seeded with 0, so the random stream starts the same way each session and continues across
     * repeated runs of this action.
     */
    private Random d_rgen = new Random(0);
    /**
     * Created lazily with the first owner and reused afterward; later owners are ignored.
     */
    private static PlacementDialog s_placementDialog;


    public RandomizeOccPositions()
    {
        SelectionObserver.add(this, IEgressOccupiable.class);
        update(null);
    }

    @Override
    public void run(MerlinApp app, MerlinData md)
    {
        PlacementDialog dlg = getPlacementDialog(app.getActiveFrame());

        // Only a doModal result of 1 proceeds; any other result closes without changes.
        if (dlg.doModal() == 1)
        {
            Set<IEgressOccupiable> ieComps = md.selection.getDeepSelected(IEgressOccupiable.class);
            Set<EgressAgent> allOccs = SelectOccupants.getOccupantsInNodes(md, ieComps);
            Set<OccProfile> profiles = new LinkedHashSet<>();
            Map<EgressAgent, OccLocation> locMap = new LinkedHashMap<>();
            Map<EgressAgent, Long> orientSeedMap = new LinkedHashMap<>();

            // The parent profiles feed the maximum-diameter calculation. The two maps snapshot
            // positions for a manual rollback, and linked collections keep iteration in selection
            // order.
            for (EgressAgent occ : allOccs)
            {
                profiles.add(occ.getProfile().getProfParent());
                locMap.put(occ, occ.getLocInfo());
                orientSeedMap.put(occ,  occ.getOrientSeed());
            }

            md.beginWrite();
            try
            {
                // Builds a fresh OccGenerator per call over the given rooms but sizes it from the
                // profiles of all collected occupants. It places occs.size() occupants using the
                // dialog's spacing mode and returns whether placement succeeded.
                final BiFunction<Set<IEgressOccupiable>, Set<EgressAgent>, Boolean> randomize = (comps, occs) ->
                {
                    OccGenerator occGenerator = new OccGenerator(md, d_rgen,
                            OccGenerator.getModels(comps),
                            OccGenerator.getMaxDiam(profiles),
                            AddOccupants.searchTimeout, 400, null, null);

                    boolean ok = occGenerator.generate(occs.size(), dlg.getSpacing(), 2, occs); // apply to selected comp
                    return ok;
                };

                // The restore entry captures every collected occupant before any of them moves.
                Undo.begin(Intl.intl("Randomize Occupants' Positions"));
                Undo.insertUndoEntry_restore(md, allOccs);

                boolean success = true;
                // Per room, each room's own occupants stay inside it, and the loop breaks at the
                // first failing room. Earlier rooms have already moved by then, and the rollback
                // below restores them. Otherwise all occupants are spread across the union of the
                // rooms.
                if (dlg.stayInRooms())
                {
                    for (IEgressOccupiable room : ieComps)
                    {
                        success &= randomize.apply(Collections.singleton(room), room.getOccupants());
                        if (!success)
                            break;
                    }
                }
                else
                {
                    success &= randomize.apply(ieComps, allOccs);
                }

                if (!success)
                {
                    // Queued with invokeLater rather than shown here, so the warning does not
                    // block while the write lock is held.
                    SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(app.getMainFrame(),
                            Intl.intl("Pathfinder was unable to randomize occupants' positions without overlap."),
                            Intl.intl("Failed to Randomize Occupants' Positions"),
                            JOptionPane.WARNING_MESSAGE));

                    // Restores every occupant from the snapshots. clearCurrentOp then discards the
                    // pending undo entry, so a failed attempt leaves nothing to undo; Undo.end
                    // still closes the group.
                    for (EgressAgent occ : allOccs)
                    {
                        occ.setLocation(locMap.get(occ));
                        occ.setOrientSeed(orientSeedMap.get(occ));
                    }
                    Undo.clearCurrentOp();
                }

                Undo.end(md);
            }
            finally
            {
                md.endWrite();
            }
        }
    }

    @Override
    public void update(Events events)
    {
        MerlinApp app = MerlinApp.getApp();
        MerlinData data = app.getData();
        MerlinSelectionModel sel = data.selection;

        // Rooms without occupants do not count, so selecting only empty rooms leaves the action
        // disabled.
        IFilteredCollection<IEgressOccupiable> rooms = sel.flatten(IEgressOccupiable.class, (r) -> {
            return !r.getOccupants().isEmpty();
        });

        setEnabled(!rooms.isEmpty());
    }


    public static PlacementDialog getPlacementDialog(Window owner)
    {
        if (s_placementDialog == null)
            s_placementDialog = new PlacementDialog(owner);

        return s_placementDialog;
    }

    private static class PlacementDialog extends guiDialog
    {
        private final guiRadioButton rbUniform, rbRandom;
        private final guiRadioButton rbCurrentRoom;
        private final guiRadioButton rbAnyRoom;


        @SuppressWarnings("unchecked")
        public PlacementDialog(Window owner)
        {
            super(owner, Intl.intl("Randomize Occupants' Positions"), 9);
            // v1 is the uniform button and v2 the random one.
            Pair<guiRadioButton, guiRadioButton> placementBtns = guiUtil.createPlacementButtons();

            rbUniform = placementBtns.v1;
            rbRandom =  placementBtns.v2;

            Dimension d = rbRandom.getPreferredSize();
            // The random button's preferred width grows by 20% and the cast truncates; a width of
            // 105 becomes 126.
            d.width = (int)(d.width * 1.2);
            rbRandom.setPreferredSize(d);

            rbCurrentRoom = new guiRadioButton(Intl.intl("Reposition within Current Room"), true);
            rbAnyRoom = new guiRadioButton(Intl.intl("Reposition within Any Selected Room"), false);
            // Grouping makes the two room choices mutually exclusive, with Current Room selected
            // by default.
            new guiButtonGroup(rbCurrentRoom, rbAnyRoom);

            GridBagHelper gb = new GridBagHelper(getDialogPane());

            gb.addRow(new Object[] { Intl.intl("Occupant Room:") });
            gb.addIdentRow(new Object[] { rbCurrentRoom });
            gb.addIdentRow(new Object[] { rbAnyRoom });
            gb.addRow(new Object[] { Intl.intl("Occupant Position:") });
            gb.addIdentRow(new Object[] { rbRandom });
            gb.addIdentRow(new Object[] { rbUniform });
            gb.finalizeRows();
        }

        /**
         * Returns 0 when uniform placement is chosen and 1 otherwise; the value is passed to
         * OccGenerator.generate as its spacing argument.
         */
        public int getSpacing()
        {
            return rbUniform.isSelected() ? 0 : 1;
        }


        /**
         * True selects the per-room branch in run.
         */
        public boolean stayInRooms()
        {
            return rbCurrentRoom.isSelected();
        }
    }
}
