/*
 * Turns the occupants in the current selection into movement groups drawn from weighted group
 * templates. run checks that templates exist and that all selected occupants share one behavior,
 * then shows a reused modal dialog. It then runs SizeConstrainedKMeans, either once over all
 * selected occupants or once per room, and hands the results to assignGroups, which creates
 * groups, sets profiles and handles leftovers inside one write lock and undo block. Inside
 * SizeConstrainedKMeans, cluster() must run initialize() before any iteration(), then
 * verifyClusters(). The nested Cluster, DataPoint and ClusterView objects share that instance's
 * clusters list, distance cache and unclustered set. TaskProgress is checked throughout, so a
 * cancellation can surface mid-run, and the last saved snapshot can then be kept.
 */
package merlin.actions;

import java.awt.Component;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.OccGroupObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.gui.DistributionEditor;
import merlin.gui.guiUtil;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.gui.GridBagHelper;
import melvotra.gui.LinkStatus;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiProgressMonitor;
import melvotra.gui.guiRadioButton;
import melvotra.gui.guiUnitDoubleField;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.TaskProgress;
import melvotra.util.stat.ConstantCurve;
import melvotra.util.stat.ICurve;
import melvotra.util.stat.IUrn;
import melvotra.util.stat.LogNormCurve;
import melvotra.util.stat.StdNormCurve;
import melvotra.util.stat.UniformCurve;

/**
 * The menu entry is enabled only while the deep selection contains at least one EgressAgent; the
 * constructor and update keep that state current.
 */
public class CreateGroupsAction extends AMerlinOp implements IEventObserver {

    private static final String actionName = Intl.intl("New Movement Group(s) from Template");
    /**
     * The hook holds its own instance, whose constructor registers it as a selection observer.
     */
    public static final UIHook UI_HOOK = new UIHook(new CreateGroupsAction(), actionName + "...");

    /*
     * The dialog is created once and reused for later invocations
     */

    private static CreateGroupsDlg s_createGroupsDlg = null;

    /**
     * Registering for EgressAgent selection changes makes update run on each change; the direct
     * update(null) call sets the enabled state before any event arrives.
     */
    public CreateGroupsAction() {
        SelectionObserver.add(this, EgressAgent.class);
        update(null);
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        // Both validation checks read the model under this lock, and each early return below
        // releases it before leaving.
        md.beginRead();

        // Reject if there are no group templates defined
        if (md.occGroupTypes.flatten(OccGroupTypeObj.class).isEmpty()) {
            JOptionPane.showMessageDialog(app.getActiveFrame(),
                    "<html>" + Intl.intl("No movement group templates are defined.<br> " +
                            "Please define at least one movement group template first.") + "</html>",
                    Intl.intl("No Movement Group Templates Defined"),
                    JOptionPane.ERROR_MESSAGE);

            md.endRead();
            return;
        }

        // Reject if occupant behaviors are not consistent
        Set<EgressAgent> agents = md.selection.getDeepSelected(EgressAgent.class);
        if(!verifySingleBehavior(agents, app)) {
            md.endRead();
            return;
        }

        // The lock is released before the modal dialog, so the model is not held while the user
        // edits settings.
        md.endRead();

        // Open the form for specifying some properties
        final CreateGroupsDlg createGroupsDlg = newCreateGroupsDlg(app.getActiveFrame(), md);
        // Only a result of 1 leads to clustering; any other dialog result leaves the model
        // untouched.
        final int response = createGroupsDlg.doModal();

        if (response == 1) {
            // Only templates that carry a weight in the chosen urn are checked. The first one that
            // specifies profiles triggers a single confirmation, and the break stops the question
            // from repeating for further templates.
            for (OccGroupTypeObj groupTemplate : createGroupsDlg.getGroupTemplates().getWeights().keySet()) {
                if(groupTemplate.getProperty(OccGroupTypeObj.PROP_SPECIFY_PROFILES)) {
                    int response2 = JOptionPane.showConfirmDialog(app.getActiveFrame(),
                            "<html>" +
                                    Intl.intl("This action will change profiles of selected occupants.<br> " +
                                            "Do you want to continue?") + "</html>",
                            Intl.intl("Allow Profile Change?"),
                            JOptionPane.YES_NO_OPTION);

                    if(response2 != JOptionPane.YES_OPTION) {
                        return;
                    }

                    break;
                }
            }

            // Run the algorithm
            List<SizeConstrainedKMeans.ClusteringResult> results = null;
            // The same progress object feeds the monitor and every clustering run, so the
            // monitor's cancel reaches the algorithm through its check calls.
            TaskProgress progress = new TaskProgress();
            guiProgressMonitor monitor = new guiProgressMonitor(createGroupsDlg, Intl.intl("Creating Movement Groups"), true, progress);
            monitor.begin();

            SizeConstrainedKMeans kmeans = null;

            try {
                // The A* helper is prepared once, with each distinct half shoulder width of the
                // selection, and then shared by every room's run.
                InfernoUtil.InfernoGetter infernoGetter = new InfernoUtil.InfernoGetter();
                infernoGetter.initKBForAStar(md, collectAllGeomRadii(agents));

                if(!createGroupsDlg.isRestrictRooms()) {
                    // Split selected occupants into groups
                    Random rnd = new Random(1);
                    kmeans = new SizeConstrainedKMeans(new ArrayList<>(agents),
                            createGroupsDlg.isExactCalc(),
                            createGroupsDlg.getHeightMultiplier(),
                            rnd,
                            createGroupsDlg.getGroupTemplates(),
                            md, infernoGetter, progress);
                    final SizeConstrainedKMeans.ClusteringResult clusteringResult = kmeans.cluster();
                    results = Collections.singletonList(clusteringResult);
                }
                else {
                    // Occupants are bucketed by their current room, in first-seen order, and each
                    // bucket is clustered on its own, so no group spans two rooms.
                    final Map<IEgressOccupiable, List<EgressAgent>> roomMap = calcRoomMap(agents, md);

                    results = new ArrayList<>();

                    // Each room is processed separately
                    long rndIx = 1;
                    for(IEgressOccupiable room : roomMap.keySet()) {

                        final Random rnd = new Random(rndIx++);

                        kmeans = new SizeConstrainedKMeans(new ArrayList<>(roomMap.get(room)),
                                createGroupsDlg.isExactCalc(),
                                createGroupsDlg.getHeightMultiplier(),
                                rnd,
                                createGroupsDlg.getGroupTemplates(),
                                md,
                                infernoGetter, progress );

                        // The room is used by the algorithm only to prefix its progress messages.
                        kmeans.room = room;

                        final SizeConstrainedKMeans.ClusteringResult clusteringResult = kmeans.cluster();
                        results.add(clusteringResult);
                    }
                }

                // This is reached only after every clustering run has returned without
                // cancellation.
                progress.cancel();
            }
            catch(CancellationException e) {
                // Task canceled before finishing -- check if partial results should be kept

                if((results == null || results.isEmpty()) && (kmeans == null || kmeans.getCurrentBestSolution() == null)) {
                    return;
                }

                int n = JOptionPane.showConfirmDialog(
                        app.getActiveFrame(),
                        "Would you like to keep the partially created movement groups?",
                        "Keep Partially Created Movement Groups?",
                        JOptionPane.YES_NO_OPTION);

                if (n != JOptionPane.YES_OPTION) {
                    return;
                }

                if(kmeans != null) {
                    // A run that returned normally has already cleared its snapshot, so only the
                    // interrupted run contributes here.
                    final SizeConstrainedKMeans.ClusteringResult unfinishedResult = kmeans.getCurrentBestSolution();
                    if(unfinishedResult != null) {
                        if(results == null) results = new ArrayList<>();
                        results.add(unfinishedResult);
                    }
                }
            }

            if(results == null) return;

            // The leftovers of all results are merged into one ordered set, and a single prompt
            // then covers them all.
            Set<EgressAgent> unClusteredAgents = new LinkedHashSet<>();

            for(SizeConstrainedKMeans.ClusteringResult result : results) {
                unClusteredAgents.addAll(result.unClusteredOccs);
            }

            // Handle any leftover occupants
            boolean forceSelection = false;
            boolean deleteExtra = false;
            if (!unClusteredAgents.isEmpty()) {
                // The option indices map to the switch below: 0 selects the leftovers, 1 deletes
                // them, 2 keeps them ungrouped, and 3 or closing the dialog abandons all groups.
                Object[] options = { unClusteredAgents.size() > 1 ? Intl.intl("Select Occupants") : Intl.intl("Select Occupant"),
                        unClusteredAgents.size() > 1 ? Intl.intl("Delete Occupants") : Intl.intl("Delete Occupant"),
                        Intl.intl("Continue"),
                        Intl.intl("Cancel")
                };

            String msg = unClusteredAgents.size() > 1 ?
                    String.format(Intl.intl("There are %d occupants left without a movement group. How would you like to proceed?"), unClusteredAgents.size()) :
                    Intl.intl("There is 1 occupant left without a movement group. How would you like to proceed?");

                int n = JOptionPane.showOptionDialog(
                        app.getActiveFrame(),
                        msg,
                        Intl.intl("Remaining Occupants"),
                        JOptionPane.YES_NO_CANCEL_OPTION,
                        JOptionPane.QUESTION_MESSAGE,
                        null,
                        options,
                        options[0]);

                switch (n) {
                case 0 :
                    forceSelection = true;
                    break;

                case 1 :
                    deleteExtra = true;
                    break;

                case 2 :
                    break;

                // Closing the prompt is treated like Cancel, so no groups are created.
                case JOptionPane.CLOSED_OPTION :
                case 3 :
                    return;
                }
            }

            // Assign created groups to occupants
            assignGroups(results, md, forceSelection, deleteExtra, unClusteredAgents);
        }
    }

    /**
     * Returns half of each shoulder width in meters, with duplicates removed and first-seen order
     * kept; widths 0.5, 0.5 and 0.46 give [0.25, 0.23].
     */
    private List<Double> collectAllGeomRadii(Set<EgressAgent> agents) {
        Set<Double> allRadiiSet = new LinkedHashSet<>();
        for(EgressAgent a : agents) {
            allRadiiSet.add(0.5 * a.getGeomShoulderWidth(false).getValue(SI.METER));
        }
        return new ArrayList<>(allRadiiSet);
    }

    /**
     * The first occupant's behavior is the reference, and the others are compared to it by
     * identity. An error is shown and false is returned at the first mismatch; an empty collection
     * returns true.
     */
    public static boolean verifySingleBehavior(Collection<EgressAgent> agents, MerlinApp app) {
        Behavior b = null;
        for(EgressAgent a : agents) {
            if(b == null) {
                b = a.getBehavior();
                continue;
            }

            if(a.getBehavior() != b) {
                JOptionPane.showMessageDialog(
                        app.getActiveFrame(),
                        "<html>" +
                                Intl.intl("All selected occupants have to share the same behavior.<br> " +
                                        "Please change the behavior of selected occupants first.") + "</html>",
                        Intl.intl("Inconsistent Behaviors"),
                        JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
        return true;
    }

    /**
     * Builds an insertion-ordered map from room to its occupants. compute creates the list on the
     * first occupant of a room and appends to it afterwards.
     */
    private Map<IEgressOccupiable, List<EgressAgent>> calcRoomMap(Set<EgressAgent> agents, MerlinData md) {
        final Map<IEgressOccupiable, List<EgressAgent>> roomMap = new LinkedHashMap<>();

        for(EgressAgent a : agents) {
            roomMap.compute(a.getLocInfo().room,
                    (k, v) -> {
                        List<EgressAgent> list = v == null ? new ArrayList<>() : v;
                        list.add(a);
                        return list;
                    });
        }

        return roomMap;
    }

    /**
     * Creates movement groups and assigns them to the occupants
     *
     * @param clusteringResults      Sets of created groups
     * @param md                     Structure containing all model data
     * @param forceSelection         Whether to force select all leftover occupants
     * @param deleteExtra            Whether to delete all leftover occupants
     * @param unclusteredAgents      Set of leftover occupants
     */
    private void assignGroups(Collection<SizeConstrainedKMeans.ClusteringResult> clusteringResults,
                              MerlinData md, boolean forceSelection, boolean deleteExtra,
                              Set<EgressAgent> unclusteredAgents) {
        // The write lock and the undo block span group creation, profile changes, selection and
        // deletion, so all of them are grouped under this action's name; they are closed in
        // reverse order at the end.
        md.beginWrite();
        Undo.begin(actionName);

        // Create groups
        Set<OccGroupObj> newGroups = new LinkedHashSet<>();

        for(SizeConstrainedKMeans.ClusteringResult result : clusteringResults) {
            // Create a group for each cluster
            for(SizeConstrainedKMeans.Cluster c : result.clusters) {
                // Clusters drawn from the "no group" entry offered in the dialog get no group.
                // Their members are not in the leftover set either, so they simply stay ungrouped.
                if(c.groupTemplate == md.occGroupTypes.NO_GROUP_TYPE) {
                    continue;
                }

                List<EgressAgent> members = new ArrayList<>(c.getMembers());
                // Members are sorted by name so the group's member order does not depend on
                // clustering order.
                Collections.sort(members, (a1, a2) -> a1.getName().compareTo(a2.getName()));

                // Set profiles
                assignProfiles(c, md);

                OccGroupObj newGroup = OccGroupObj.newGroup(c.groupTemplate.createNewGroupName(),
                        members,
                        c.groupTemplate.getProperty(OccGroupObj.PROP_COLOR),
                        null);

                newGroup.loadTemplate(c.groupTemplate, members);

                newGroups.add(newGroup);
            }
        }

        // make the addObject call
        int ix = md.occGroups.getChildren().size();
        AddObject.add(md, md.occGroups, ix, newGroups);

        // The selection is replaced by exactly the leftover occupants, so the user can deal with
        // them next.
        if (forceSelection) {
            md.selection.clear();
            md.selection.selectAll(unclusteredAgents);
        }

        if (deleteExtra) {
            Delete.deleteAll(md, unclusteredAgents);
        }

        Undo.end(md);
        md.endWrite();
    }


    /**
     * Assign profiles if required
     *
     * @param c           Cluster of occupants
     * @param md          Structure containing all model data
     */
    private static void assignProfiles(final SizeConstrainedKMeans.Cluster c, final MerlinData md) {
        // Profile counts apply only when the cluster's template asks for them. Every profile key
        // in profilePrefCounts needs an entry in profileMinCounts, since the second loop subtracts
        // one from the other.
        if(c.groupTemplate.getProperty(OccGroupTypeObj.PROP_SPECIFY_PROFILES)) {
            assert c.profilePrefCounts != null;

            // Assign profiles as prescribed in template
            Set<EgressAgent> members = c.getMembers();
            Iterator<EgressAgent> membersIt = members.iterator();

            // Save undo info
            Undo.insertUndoEntry_propRestore(md, members, OccProfile.PROP_PROF_PARENT);

            // Set minimums
            for(OccProfile prof : c.profileMinCounts.keySet()) {
                int count = c.profileMinCounts.get(prof);
                for(int i = 0; i < count; ++i) {
                        membersIt.next().setProfileParent(prof);
                }
            }

            // Assign remaining profiles
            for(OccProfile prof : c.profilePrefCounts.keySet()) {
                int count = c.profilePrefCounts.get(prof) - c.profileMinCounts.get(prof);
                for(int i = 0; i < count; ++i) {
                    if(!membersIt.hasNext()) {
                        return;
                    }

                    membersIt.next().setProfileParent(prof);
                }
            }
        }
    }

    /**
     * The events argument is ignored; the enabled state is recomputed from the whole current
     * selection each time.
     */
    @Override
    public void update(Events events) {
        final MerlinApp app = MerlinApp.getApp();
        final MerlinData data = app.getData();
        final MerlinSelectionModel sel = data.selection;
        setEnabled(!sel.isDeepEmpty(EgressAgent.class));
    }

    /**
     * The dialog is built once, with the frame and model of the first call. Later calls return the
     * same instance, so the user's last settings carry over.
     */
    private CreateGroupsDlg newCreateGroupsDlg(JFrame activeFrame, MerlinData md) {
        if(s_createGroupsDlg == null) {
            s_createGroupsDlg = new CreateGroupsDlg(activeFrame, md);
        }

        return s_createGroupsDlg;
    }

    /**
     * Collects the template distribution, the same-room restriction, the distance method and the
     * height multiplier; run reads them through the getters after doModal returns 1.
     */
    public static class CreateGroupsDlg extends guiDialog {
        private guiCheckBox d_cbRestrictRoom;
        private guiRadioButton d_rbExact, d_rbFast;
        private guiUnitDoubleField d_heightMultiplier;

        private DistributionEditor<OccGroupTypeObj> d_groupTemplateChooser;

        public CreateGroupsDlg(Window owner, MerlinData md) {
            super(owner, actionName, 9);

            d_groupTemplateChooser = new DistributionEditor<>(md, Intl.intl("Movement Group Templates"), md.occGroupTypes, OccGroupTypeObj.class, null);
            // The "no group" type is offered as an extra choice, so part of the weight can produce
            // clusters that assignGroups skips.
            d_groupTemplateChooser.setExtraObjs(data -> Collections.singleton(data.occGroupTypes.NO_GROUP_TYPE));
            d_groupTemplateChooser.updateAvailable();

            guiLabel lDistCalc = new guiLabel(Intl.intl("Distance Calculation:"));
            lDistCalc.setToolTipText(Intl.intl("Method for distance calculation used in group creation."));

            d_cbRestrictRoom = new guiCheckBox(Intl.intl("Restrict Members to Same Room"));
            d_cbRestrictRoom.setToolTipText(Intl.intl("Specify whether the group members have to be in the same room at the time of group creation."));
            // Same-room restriction and travel distance are the defaults on first display.
            d_cbRestrictRoom.setSelected(true);

            d_rbExact = new guiRadioButton(Intl.intl("Travel Distance"));
            d_rbExact.setToolTipText(Intl.intl("Travel distance calculation uses length of occupant paths."));

            d_rbFast = new guiRadioButton(Intl.intl("Geometric Distance"));
            d_rbFast.setToolTipText(Intl.intl("Geometric distance calculation uses Euclidean distance."));

            guiUtil.group(new AbstractButton[] { d_rbExact, d_rbFast });
            d_rbExact.setSelected(true);

            guiLabel lHeightMult = new guiLabel(Intl.intl("Height Multiplier:"));
            lHeightMult.setToolTipText(Intl.intl("Multiplies distance in the vertical direction so that groups are not formed across floors."));

            // The multiplier is dimensionless and its validator bounds it from below at 1.0.
            d_heightMultiplier = new guiUnitDoubleField(Unit.ONE, UnitDoubleVR.above(1.0, Unit.ONE, true));

            // The multiplier field and its label follow the Geometric choice; the algorithm uses
            // the multiplier only when travel distance is off.
            LinkStatus.link2(d_rbFast, new Component[] { d_heightMultiplier, lHeightMult });

            // Assemble UI

            GridBagHelper gb = new GridBagHelper(getDialogPane());

            gb.addRow(new Object[] { Intl.intl("Movement Group Templates:") });
            gb.addIdentRow(new Object[] { d_groupTemplateChooser, 2 });

            gb.addRow(new Object[] { d_cbRestrictRoom, 2 });

            gb.addRow(new Object[] { lDistCalc });
            gb.indent();
            gb.addRow(new Object[] { d_rbExact });
            gb.addRow(new Object[] { d_rbFast, new double[] { 1, 0 }, GridBagHelper.REMAINING });
            gb.addIdentRow(new Object[] { lHeightMult, d_heightMultiplier, new double[] { 1, 0 }, GridBagHelper.REMAINING });

            gb.unindent();
        }

        public boolean isRestrictRooms() {
            return d_cbRestrictRoom.isSelected();
        }

        /**
         * Unwraps the dimensionless field value into a plain double.
         */
        public double getHeightMultiplier() {
            return ((UnitDouble) d_heightMultiplier.getValue()).get(Unit.ONE);
        }

        public boolean isExactCalc() {
            return d_rbExact.isSelected();
        }

        /**
         * The urn's weights decide both which templates run checks for profile use and how often
         * each template is drawn during initialization.
         */
        public IUrn<OccGroupTypeObj> getGroupTemplates() {
            return d_groupTemplateChooser.getValue();
        }
    }


    /**
     * Splits occupants into clusters whose sizes come from random draws on the templates.
     * initialize creates clusters until their preferred sizes cover everyone and fills them
     * greedily. Each iteration then recenters the clusters, recomputes distances and moves
     * occupants by transfer or swap. verifyClusters finally drops members with no walking path and
     * clusters outside their size bounds.
     */
    public static class SizeConstrainedKMeans {

        /*
         * Inner classes
         */

        public static class Cluster {
            /**
             * Size bounds: a point may join while the size is below prefSize and may leave only
             * while the size is above minSize; forced adds bypass the upper bound.
             */
            private int minSize;
            private int prefSize;
            private SizeConstrainedKMeans kmeans;

            // data points
            private Set<DataPoint> members;
            /**
             * Members whose nearest cluster is elsewhere but who could not transfer; other points
             * look here for swap partners.
             */
            private Set<DataPoint> willLeave;
            /**
             * Points from other clusters whose nearest cluster is this one; they are weighted into
             * the medoid choice and dropped once they join.
             */
            private Set<DataPoint> reservations;

            // cluster center
            ClusterCenter center;

            // profiles information
            public final OccGroupTypeObj groupTemplate;
            /**
             * Profile counts from the template's creation data; assignProfiles uses them only when
             * the template asks for profiles.
             */
            public final Map<OccProfile, Integer> profilePrefCounts;
            private Map<OccProfile, Integer> profileMinCounts;

            public Cluster(OccGroupTypeObj groupTemplate, int minSize, int prefSize,
                           Map<OccProfile, Integer> profilePrefCounts, Map<OccProfile, Integer> profileMinCounts,
                           SizeConstrainedKMeans kMeans, boolean initCenter) {
                this.groupTemplate = groupTemplate;
                this.minSize = minSize;
                this.prefSize = prefSize;
                this.profilePrefCounts = profilePrefCounts;
                this.profileMinCounts = profileMinCounts;
                this.kmeans = kMeans;

                this.members = new LinkedHashSet<>();
                this.willLeave = new LinkedHashSet<>();
                this.reservations = new LinkedHashSet<>();

                // randomly select the center
                if(initCenter) initCenter();
            }

            public int getSize() {
                return members.size();
            }

            /**
             * The algorithm is fixed in the owning instance's constructor, so each cluster always
             * uses the same center rule.
             */
            public void updateCenter() {
                switch (kmeans.algorithm) {
                case K_MEANS:
                    center = updateCenterMean();
                    break;

                case K_MEDOIDS :
                    center = updateCenterMedoid();
                    break;
                }
            }

            /**
             * The mean of member locations; members at (0,0,0) and (2,4,0) give a center at
             * (1,2,0). The result carries no data point, so it cannot serve as an A* endpoint.
             */
            private ClusterCenter updateCenterMean() {
                final Point3d center = new Point3d();

                for (DataPoint d : members) {
                    center.add(d.agent.getLocation());
                }

                center.scale(1.0 / members.size());

                return new ClusterCenter(center);
            }

            /**
             * Tries each member as the medoid and keeps the one with the lowest in-cluster
             * distance. null comes back only when there are no members, which iteration treats as
             * an invalid cluster. If no total is finite, the first member is used instead.
             */
            private ClusterCenter updateCenterMedoid() {
                double minDist = Double.MAX_VALUE;
               ClusterCenter newCenter = null;

               final List<DataPoint> reservationsList = new ArrayList<>(reservations);
               // Reservations are sorted by distance to the current center, farthest first, so the
               // first entry gives the largest distance used as the weight base.
               Collections.sort(reservationsList, (dp1, dp2) -> (int)Math.signum(dp2.getClusterView(this).distance - dp1.getClusterView(this).distance));

               for (DataPoint d : members) {
                   final ClusterCenter c = new ClusterCenter(d);
                   final double totalDist = getInClusterDistance(c, reservationsList);

                   if (totalDist < minDist) {
                       minDist = totalDist;
                       newCenter = c;
                   }
               }

               if (newCenter == null) {
                   // For some reason, the cluster does not have a medoid -- choose an arbitrary member as medoid
                   if(members.isEmpty()) {
                       return null;
                   }
                   return new ClusterCenter(members.iterator().next());
               }

               return newCenter;
            }

            /**
             * Sums the distances from every other member to the candidate, then adds each
             * reservation's distance scaled by its own distance over the base. Example:
             * reservation distances 10 and 4 give weights 1.0 and 0.4.
             */
            private double getInClusterDistance(ClusterCenter medoid, List<DataPoint> reservationsList) {
                double totalDist = 0;

                for (DataPoint d : members) {
                    if (d == medoid.dataPoint) {
                        continue;
                    }

                    totalDist += kmeans.distance(d, medoid);
                }

                // apply additional distance penalty for points in reservations
                if(!reservationsList.isEmpty()) {
                    double baseDist = reservationsList.get(0).getClusterView(this).distance;

                    for(DataPoint d : reservationsList) {
                        final double weight = d.getClusterView(this).distance / baseDist;
                        totalDist += weight * kmeans.distance(d, medoid);
                    }
                }

                return totalDist;
            }

            /**
             * Only the current size matters; the point itself is not examined.
             */
            public boolean canJoin(@SuppressWarnings("unused") DataPoint datapoint) {
                return members.size() < prefSize;
            }

            public boolean canLeave(@SuppressWarnings("unused") DataPoint datapoint) {
                return members.size() > minSize;
            }

            @SuppressWarnings("unused")
            public boolean canSwap(@SuppressWarnings("unused") DataPoint currentMeber,
                                   @SuppressWarnings("unused") DataPoint newMember) {
                return true;
            }

            /**
             *
             * @param dataPoint
             * @return true if the dataPoint was added, false otherwise
             */
            public boolean addDataPoint(DataPoint dataPoint) {
                return addDataPoint(dataPoint, false);
            }

            /**
             *
             * @param dataPoint
             * @param forceAdd add the data point regardless of clustering feasibbility
             * @return true if the dataPoint was added, false otherwise
             */
            public boolean addDataPoint(DataPoint dataPoint, boolean forceAdd) {
                // Swaps and the random fallback in initialize pass forceAdd, so a full cluster can
                // still grow. A point that joins is taken off this cluster's reservations.
                if(!forceAdd && !canJoin(dataPoint)) {
                    return false;
                }

                members.add(dataPoint);
                reservations.remove(dataPoint);

                return true;
            }

            /**
             * The point also stops being a swap candidate here, but any reservation it holds
             * elsewhere stays in place.
             */
            public void removeDataPoint(DataPoint dataPoint) {
                members.remove(dataPoint);
                willLeave.remove(dataPoint);
            }

            /**
             * Initial centers are removed from the shared list, so no two clusters start at the
             * same occupant. initialize makes at most one cluster per occupant, because each
             * cluster lowers the remaining count by at least 1, so the list is never empty here.
             */
            private void initCenter() {
                // randomly select the center
                final EgressAgent centroid = kmeans.initCenters.remove(kmeans.rnd.nextInt(kmeans.initCenters.size()));
                center = new ClusterCenter(centroid);
            }

            /**
             * Unwraps members into an identity-based set of occupants, keeping member order.
             */
            public Set<EgressAgent> getMembers() {
                Set<EgressAgent> ret = new LinkedIdentityHashSet();

                for (DataPoint d : members) {
                    if (d.agent != null) {
                        ret.add(d.agent);
                    }
                }

                return ret;
            }

            public int getMinSize() {
                return minSize;
            }

            public int getPrefSize() {
                return prefSize;
            }

            /**
             * Copies only the template, the size bounds, the profile maps and a new member set
             * holding the same DataPoint objects. The center, willLeave and reservations stay
             * empty, which is enough for building groups from a snapshot.
             */
            @Override
            public Cluster clone() {
                Cluster clone = new Cluster(groupTemplate, minSize, prefSize, profilePrefCounts, profileMinCounts,
                        kmeans, false);
                clone.members = new LinkedHashSet<>(members);
                return clone;
            }
        }

        /*
         * This class represents a cluster center -- it serves as a mean or medoid
         */
        static class ClusterCenter {
            /**
             * Means have only a position. Medoids, and initial centers once initialize links them,
             * also have a data point, which the A* metric needs as its second endpoint.
             */
            public Point3d position;
            public DataPoint dataPoint;

            // helper for k-medoids center initialization
            private EgressAgent initCentroid;

            public ClusterCenter(DataPoint d) {
                this.position = d.agent.getLocation();
                this.dataPoint = d;
            }

            public ClusterCenter(Point3d position) {
                this.position = position;
            }

            // for pre-initialized centers
            public ClusterCenter(EgressAgent centroid) {
                // The occupant is kept so initialize can map it back to its cluster and set
                // dataPoint once DataPoints exist.
                this.initCentroid = centroid;
                this.position = centroid.getLocation();
            }

            public String toString() {
                return dataPoint != null ? dataPoint.toString() : position.toString();
            }
        }

        /*
         * This class represents an occupant -- wraps the egress agent
         */
        public static class DataPoint {
            /**
             * The cluster that currently lists this point in its reservations; swap clears it.
             */
            public Cluster reservation;

            final EgressAgent agent;
            private final SizeConstrainedKMeans kmeans;
            /**
             * Holds one view per cluster that existed when the point was built, with the same
             * views also reachable by cluster through clusterMap. After updateDistances the list
             * is sorted by distance, so index 0 is the nearest cluster.
             */
            private final List<ClusterView> clusterViews;
            private final Map<Cluster, ClusterView> clusterMap;

            /**
             * The view of the cluster this point currently belongs to; it is set during initialize
             * and changed only by transfers and swaps.
             */
            private ClusterView currentCluster;

            public DataPoint(EgressAgent agent, SizeConstrainedKMeans kmeans) {
                assert agent != null;

                this.agent = agent;
                this.kmeans = kmeans;
                this.clusterViews = new ArrayList<>();

                Map<Cluster, ClusterView> clusterMap = new HashMap<>();
                for(Cluster c : kmeans.clusters) {
                    ClusterView cv = new ClusterView(c);
                    clusterViews.add(cv);
                    clusterMap.put(c, cv);
                }

                this.clusterMap = Collections.unmodifiableMap(clusterMap);
            }

            public ClusterView getClusterView(Cluster cluster) {
                return clusterMap.get(cluster);
            }

            /**
             * A positive result means the other cluster is closer. For a swap into a one-member
             * cluster the target distance counts as 0, so a point at distance 5 with a target at 3
             * gains 2 normally and 5 for a swap.
             */
            public double gain(ClusterView cv, boolean forSwap) {
                double curDist = currentCluster.distance;
                double alternateDist = cv.distance;

                if(forSwap && cv.cluster.members.size() == 1) {
                    alternateDist = 0;
                }

                return curDist - alternateDist;
            }

            /**
             * Checking progress for each view lets cancellation interrupt long A* computations.
             * Views of clusters dropped as invalid keep a null center, get Double.MAX_VALUE and
             * sort last.
             */
            public void updateDistances() {
                for (ClusterView cv : clusterViews) {
                    kmeans.progress.check();
                    cv.distance = cv.cluster.center != null ? kmeans.distance(this, cv.cluster.center) :  Double.MAX_VALUE;
                }

                clusterViews.sort((c1, c2) -> Double.compare(c1.distance, c2.distance));
            }

            @Override
            public String toString() {
                return agent.getName();
            }
        }

        private static class ClusterView {
            public double distance;
            private final Cluster cluster;

            public ClusterView(Cluster c) {
                this.cluster = c;
            }
        }

        /*
         * Inner enums
         */

        private enum Algorithm {
            K_MEANS,
            K_MEDOIDS
        }

        /**
         * ASTAR is paired only with K_MEDOIDS in the constructor, since A* needs an occupant at
         * the center as its second endpoint.
         */
        private enum DistanceMetric {
            EUCLIDEAN,
            EUCLIDEAN_PENALIZED_HEIGHT,
            ASTAR
        }

        /*
         * Member variables
         */

        private final Algorithm algorithm;
        private final DistanceMetric distanceMetric;
        /**
         * The upper bound on improvement passes per run.
         */
        private static final int ITERATION_LIMIT = 100;
        /**
         * With more than this many occupants under ASTAR, the cache is precomputed and distances
         * are updated through the parallel helper.
         */
        private static final int PARALLEL_ALL_OCCS_LIST_SIZE = 1000;
        /**
         * From this many clusters upward, verification is handed to the parallel helper.
         */
        private static final int PARALLEL_CLUSTER_COUNT = 300;
        private static final double ASTAR_MAX_DIST_LIMIT = Double.MAX_VALUE;
        /**
         * The value getAStarDistance returns when no path exists; verifyClusters compares against
         * it.
         */
        private static final double ASTAR_MAX_DIST = Double.POSITIVE_INFINITY;
        /**
         * The count is never reset, so after ten rejected template draws in total, cluster
         * creation stops.
         */
        private static final double MAX_NUM_RETRIES = 10;
        /**
         * Runs larger than this print their occupant count even without the debug property.
         */
        private static final int PRINT_SIZE_LIMIT = 100;
        /**
         * Debug output is on when the debug-grouping system property is set to any value.
         */
        private final boolean shouldPrint;

        // occupants to be clustered
        private List<EgressAgent> agents;

        // list of occupants who serve as initial centroids for k-means/medoids algorithms
        private List<EgressAgent> initCenters;

        // PRng
        private Random rnd;

        // current clusters
        private List<Cluster> clusters;

        // Wraper for occupants over which the clustering is run
        private List<DataPoint> dataPoints;

        // templates defining sizes of groups to be created
        private IUrn<OccGroupTypeObj> groupTemplates;

        private MerlinData md;
        private InfernoUtil.InfernoGetter infernoGetter;

        /**
         * Synchronized because verification may add occupants from several threads.
         */
        private Set<EgressAgent> unclusteredOccupants = Collections.synchronizedSet(new LinkedHashSet<>());
        /**
         * Keyed by unordered location pairs and guarded by a synchronized block in distance().
         */
        private Map<SearchPair, Double> distanceCache = new HashMap<>();

        // algorithm parameters
        private final boolean useExactCalc;
        private final double heightMultiplier;

        // progress monitor
        private TaskProgress progress;

        /**
         * Set by the caller after construction and used only in progress messages.
         */
        public IEgressOccupiable room;

        //
        // Functional objects
        //

        // finds the difference between the distances of the nearest and the farthest
        // cluster the occupant can join
        private final Function<DataPoint, Double> distFn = dataPoint -> {
            // Returns the nearest minus the farthest finite distance over clusters with room;
            // distances 2, 5 and 9 give -7. With one such cluster the result is 0, and with none
            // it overflows to positive infinity, so those points sort last in initComparator.
            double minDist = Double.MAX_VALUE;

            double maxDist = -Double.MAX_VALUE;

            for (Cluster c : clusters) {
                if (!c.canJoin(dataPoint)) continue;

                double dist = distance(dataPoint, c.center);

                if (dist == Double.POSITIVE_INFINITY) continue;

                if (dist < minDist) {
                    minDist = dist;
                }

                if (dist > maxDist) {
                    maxDist = dist;
                }
            }

            return minDist - maxDist;
        };

        // finds the difference between the distance of the nearest alternate cluster
        // and the distance from the current cluster
        private final Function<DataPoint, Double> currDeltaFn = dataPoint -> {
            // Returns the nearest other cluster's distance minus the current one; current 6 with
            // others at 4 and 8 gives -2. Points with the most to gain therefore come first once
            // sorted.
            double bestAlternateDist = Double.MAX_VALUE;

            Cluster current = dataPoint.currentCluster.cluster;
            double currentDist = dataPoint.currentCluster.distance;

            for (Cluster c : clusters) {
                if (c == current) {
                    continue;
                }

                double dist = distance(dataPoint, c.center);

                if (dist == Double.POSITIVE_INFINITY) continue;

                if (dist < bestAlternateDist) {
                    bestAlternateDist = dist;
                }
            }

            return bestAlternateDist - currentDist;
        };

        /*
         * Computes the path length between the two points from the given pair, using the A* algorithm
         */
        private final BiFunction<SearchPair<Point3d>, Double, Double> getAStarDistance = (searchPair, radius) -> {
            // Passes the clearance radius to the pathfinder; an empty result becomes positive
            // infinity, the value ASTAR_MAX_DIST checks for.
            final Optional<Double> dist = infernoGetter.getAStarPathLength(
                    searchPair.v1, searchPair.v2, radius, Double.MAX_VALUE, md);

            return dist.orElse(Double.POSITIVE_INFINITY);
        };

        /*
         * Comparators
         */

        private final Comparator<DataPoint> initComparator = (dp1, dp2) -> (int) Math.signum(distFn.apply(dp1) - distFn.apply(dp2));

        /**
         * Both comparators recompute their functions on every comparison, so sorting costs fresh
         * distance lookups; the ASTAR case is served from the cache after the first lookup.
         */
        private final Comparator<DataPoint> currDeltaComparator = (dp1, dp2) -> (int) Math.signum(currDeltaFn.apply(dp1) - currDeltaFn.apply(dp2));

        /**
         * A snapshot saved after initialize and after each iteration, and cleared when cluster()
         * returns.
         */
        private ClusteringResult currentBestSolution;

        /*
         * Methods
         */

        /**
         * Constructs the clustering problem
         *
         * @param agents            occupants to be clustered
         * @param useExactCalc      whether to use travel distance instead of geometrical distance
         * @param heightMultiplier  multiplies the distance in vertical direction
         * @param rnd               pseudo-random number generator used to select initial k-means/medoids
         *                          and movement group template
         * @param groupTemplates    templates defining sizes of groups to be created
         * @param md                the model data
         * @param infernoGetter     the A* pathfinder
         */
        public SizeConstrainedKMeans(List<EgressAgent> agents,
                                     boolean useExactCalc,
                                     double heightMultiplier,
                                     Random rnd,
                                     IUrn<OccGroupTypeObj> groupTemplates,
                                     MerlinData md,
                                     InfernoUtil.InfernoGetter infernoGetter,
                                     TaskProgress progress) {
            this.useExactCalc = useExactCalc;
            this.heightMultiplier = heightMultiplier;
            this.agents = agents;
            this.groupTemplates = groupTemplates;
            this.md = md;
            this.infernoGetter = infernoGetter;
            this.progress = progress;
            // A separate copy, so drawing initial centers does not shrink the agents list.
            this.initCenters = new ArrayList<>(agents);
            this.rnd = rnd;


            shouldPrint = System.getProperty("debug-grouping") != null;

            // Travel distance means medoids with A* and the height multiplier goes unused.
            // Otherwise means are used, with the height penalty applied unless the multiplier is
            // 0; a multiplier of 1 adds no shift.
            if (useExactCalc) {
                algorithm = Algorithm.K_MEDOIDS;
                distanceMetric = DistanceMetric.ASTAR;
            } else {
                algorithm = Algorithm.K_MEANS;
                distanceMetric = (heightMultiplier != 0)
                        ? DistanceMetric.EUCLIDEAN_PENALIZED_HEIGHT : DistanceMetric.EUCLIDEAN;
            }
        }

        /**
         * If initialization creates no cluster, the result has no clusters and lists every
         * occupant as unclustered.
         */
        public ClusteringResult cluster() throws CancellationException {
            if(agents.size() > PRINT_SIZE_LIMIT) {
                System.out.println("Clustering " + agents.size() + " occupants...");
            }

            boolean initialized = initialize();
            if(shouldPrint) System.out.println("Initialization output:");
            printState(0);

            if (initialized) {
                progress.check();

                boolean change = true;
                int i = 0;

                // Stops after a pass with no change or after 100 passes. When the limit ends the
                // loop, i has already been incremented to 101 by the failed check.
                while (change && i++ < ITERATION_LIMIT) {
                    progress.setMessage(room != null ? String.format(Intl.intl("%s: Improving movement groups, iteration %d"), room.getName(), i) :
                        String.format(Intl.intl("Improving movement groups, iteration %d"), i));

                    change = iteration();

                    if(shouldPrint) System.out.println("Iteration " + i + " finished");

                    if(change) {
                        progress.check();
                    }
                }

                if(shouldPrint) System.out.println("Verifying clusters...");
                progress.setMessage(room != null ? String.format(Intl.intl("%s: Verifying created movement groups"), room.getName()) :
                    Intl.intl("Verifying created movement groups"));
                // Runs only after the loop, so the size bounds and path checks are enforced on the
                // final assignment.
                verifyClusters();

                if(shouldPrint) System.out.println("Clustering output:");
                printState(i);
            }

            // wrap solution in a result object
            ClusteringResult result = new ClusteringResult(clusters, unclusteredOccupants);

            // release the intermediate snapshot
            currentBestSolution = null;

            return result;
        }

        /**
         *
         * @return true if any change was made, false otherwise
         */
        private boolean iteration() {
            // A pass recenters every cluster, drops clusters left without a center, refreshes all
            // distances, then visits points by currDeltaComparator and tries a swap, a transfer or
            // a reservation for each.
            Set<Cluster> invalidClusters = null;

            // update centers
            for (Cluster c : clusters) {
                progress.check();

                c.updateCenter();
                if(c.center == null) { // center was not created -- cluster not valid
                    if(invalidClusters == null) {
                        invalidClusters = new LinkedHashSet<>();
                    }
                    invalidClusters.add(c);
                }
            }

            // eliminate invalid clusters
            if(invalidClusters != null) {
                // Only a medoid cluster with no members gets a null center, so removing these
                // clusters loses no occupant.
                clusters.removeAll(invalidClusters);
            }


            // update distances
            if(dataPoints.size() > PARALLEL_ALL_OCCS_LIST_SIZE && distanceMetric.equals(DistanceMetric.ASTAR)) {
                updateDistancesParallel();
            }
            else {
                for (DataPoint d : dataPoints) {
                    d.updateDistances();
                }
            }

            // calculate change
            dataPoints.sort(currDeltaComparator);

            boolean change = false;

            // check for improvements in data points
            l1:
            for (DataPoint dataPoint : dataPoints) {
                progress.check();

                for (ClusterView cv : dataPoint.clusterViews) {
                    // The current cluster and clusters with no path are never move targets.
                    if (cv == dataPoint.currentCluster || cv.distance == Double.POSITIVE_INFINITY) continue;

                    final double gain = dataPoint.gain(cv, false);
                    final double gainForSwap = dataPoint.gain(cv, true);

                    // check for swaps
                    for (DataPoint other : cv.cluster.willLeave) {
                        double otherGain = other.gain(other.getClusterView(dataPoint.currentCluster.cluster), true);
                        if (gainForSwap + otherGain > 0) {
                            swap(dataPoint, other);

                            if(shouldPrint) System.out.println("SWAP: " + dataPoint + "<->" + other);

                            change = true;
                            continue l1;
                        }
                    }

                    // check for transfers
                    if (gain > 0 && cv.cluster.canJoin(dataPoint) && dataPoint.currentCluster.cluster.canLeave(dataPoint)) {
                        dataPoint.currentCluster.cluster.removeDataPoint(dataPoint);
                        dataPoint.currentCluster = dataPoint.getClusterView(cv.cluster);
                        cv.cluster.addDataPoint(dataPoint);

                        change = true;

                        if(shouldPrint)System.out.println("TRANSFER: " + dataPoint + " TO: " + cv.cluster.center);

                        // After a transfer the point's current view has changed, so the rest of
                        // its views are not scanned.
                        break;
                    } else {
                        // When the point cannot move and its nearest cluster is elsewhere, it is
                        // marked as leaving and reserved at the nearest cluster. This counts as a
                        // change, so another pass runs and may pair it in a swap.
                        if (dataPoint.currentCluster.cluster != dataPoint.clusterViews.get(0).cluster &&
                                !dataPoint.currentCluster.cluster.willLeave.contains(dataPoint)) {
                            dataPoint.currentCluster.cluster.willLeave.add(dataPoint);

                            dataPoint.clusterViews.get(0).cluster.reservations.add(dataPoint);
                            dataPoint.reservation = dataPoint.clusterViews.get(0).cluster;

                            change = true;

                            if(shouldPrint)  System.out.println("RESERVATION: " + dataPoint + " AT: " + dataPoint.clusterViews.get(0).cluster.center);
                        }
                    }
                }
            }


            // Saving after every pass means a cancellation in the next pass can still keep this
            // state.
            saveCurrentBestSolution();

            return change;
        }

        /*
         * Stores the current results of this K-means/medoids execution
         */
        private void saveCurrentBestSolution() {
            // Clones are needed because later passes keep changing the live member sets.
            List<Cluster> clustersSnapshot = new ArrayList<>();

            for(Cluster c : clusters) {
                clustersSnapshot.add(c.clone());
            }

            Set<EgressAgent> unclusteredOccupantsSnapshot = new LinkedHashSet<>(unclusteredOccupants);

            currentBestSolution = new ClusteringResult(clustersSnapshot, unclusteredOccupantsSnapshot);
        }

        /*
         * Get the last results of this K-means/medoids execution
         */
        public ClusteringResult getCurrentBestSolution() {
            return currentBestSolution;
        }

        /**
         * Swaps the two data points between the clusters
         */
        private void swap(DataPoint dp1, DataPoint dp2) {
            // Views are captured before reassignment. Each point gets the view of the other's
            // cluster, and forced adds are used because each cluster has just lost one member.
            ClusterView cv1 = dp1.currentCluster;
            ClusterView cv2 = dp2.currentCluster;

            dp1.currentCluster = dp1.getClusterView(cv2.cluster);
            dp2.currentCluster = dp2.getClusterView(cv1.cluster);

            cv1.cluster.removeDataPoint(dp1);
            cv2.cluster.removeDataPoint(dp2);

            cv1.cluster.addDataPoint(dp2, true);
            cv2.cluster.addDataPoint(dp1, true);

            cv1.cluster.willLeave.remove(dp1);
            cv2.cluster.willLeave.remove(dp2);

            // Each point leaves the reservation list of the cluster it just joined, and the
            // consumer below also clears any reservation held elsewhere.
            cv1.cluster.reservations.remove(dp2);
            cv2.cluster.reservations.remove(dp1);

            // clean up reservations
            Consumer<DataPoint> removeReservation = dataPoint ->  {
                if(dataPoint.reservation != null) {
                    dataPoint.reservation.reservations.remove(dataPoint);
                    dataPoint.reservation = null;
                }
            };

            removeReservation.accept(dp1);
            removeReservation.accept(dp2);
        }

        /**
         * Creates data structures capturing the current state of the problem,
         * generates randomly cluster centers (and corresponding cluster objects)
         *
         * @return true if the structure was properly initialized, false otherwise
         */
        private boolean initialize() {
            // Draws templates until their preferred sizes cover everyone, links the initial
            // centers to their data points, optionally precomputes A* distances, then places each
            // point greedily.
            progress.setMessage(room != null ? String.format(Intl.intl("%s: Initializing movement groups"), room.getName()) :
                Intl.intl("Initializing movement groups"));

            int numAgents = agents.size();
            int remaining = numAgents;

            clusters = new ArrayList<>();

            Map<EgressAgent, Cluster> agentToClusterMap = new HashMap<>();

            // Create clusters one by one
            int numRetries = 0;
            while (remaining > 0 && numRetries < MAX_NUM_RETRIES) {
                progress.check();

                // Both the template and its size draws use the shared random generator, so they
                // repeat with the seed.
                OccGroupTypeObj groupTemplate = groupTemplates.getValue(rnd);

                OccGroupTypeObj.GroupCreationDataObj groupCreationData = groupTemplate.getGroupCreationData(rnd);
                ICurve prefNumberOfMembers = groupCreationData.prefNumberOfMembers;
                boolean allowSmallerGroups = groupCreationData.allowSmallerGroups;
                ICurve minNumberOfMembers = groupCreationData.minNumberOfMembers;

                // The preferred size is rounded and at least 1. The minimum is the rounded draw
                // capped at the preferred size when smaller groups are allowed, and the preferred
                // size otherwise. Example: draws 3.6 and 1.2 give a preferred size of 4 and a
                // minimum of 1.
                int prefSize = Math.max((int)Math.round(prefNumberOfMembers.getValue(rnd).get(Unit.ONE)), 1);
                int minSize = Math.max(allowSmallerGroups
                        ? Math.min((int)Math.round(minNumberOfMembers.getValue(rnd).get(Unit.ONE)), prefSize)
                        : prefSize, 1);

                // Example: with 3 occupants left and a minimum of 4, the draw is rejected and
                // counted as a retry.
                if(remaining < minSize) {
                    // Try to choose a template again if number of remaining occupants is insufficient
                    ++numRetries;
                    continue;
                }

                Cluster c = new Cluster(groupTemplate, minSize, prefSize, groupCreationData.profilePrefCounts,
                        groupCreationData.profileMinCounts,this, true);
                clusters.add(c);
                // Maps the initial center occupant to its cluster, so the DataPoint created below
                // can be set as that center's data point.
                agentToClusterMap.put(c.center.initCentroid, c);

                // Preferred sizes are subtracted, so the count can go negative: 10 occupants with
                // preferred sizes of 4 each give 3 clusters and end at -2.
                remaining -= prefSize;
            }

            // Check for success of cluster creation
            if(clusters.isEmpty()) {
                unclusteredOccupants.addAll(agents);
                return false;
            }

            // Initialize data structures for each data point
            dataPoints = new ArrayList<>();
            for (EgressAgent agent : agents) {
                progress.check();

                DataPoint d = new DataPoint(agent, this);
                dataPoints.add(d);

                if (agentToClusterMap.containsKey(agent)) {
                    agentToClusterMap.get(agent).center.dataPoint = d;
                }
            }

            // Prepare path cache
            if (dataPoints.size() > PARALLEL_ALL_OCCS_LIST_SIZE && distanceMetric.equals(DistanceMetric.ASTAR)) {
                precomputeCache();
            }

            // assign occupants to clusters
            ArrayList<DataPoint> remainingData = new ArrayList<>(dataPoints);
            while (!remainingData.isEmpty()) {
                progress.check();

                remainingData.sort(initComparator);
                ArrayList<DataPoint> toRemove = new ArrayList<>();

                for (DataPoint dataPoint : remainingData) {
                    progress.check();

                    Cluster c = getNearestCluster(dataPoint);

                    boolean forceAdd = false;

                    if (c == null) {
                        // Too many occupants left
                        c = clusters.get(rnd.nextInt(clusters.size()));
                        forceAdd = true;
                    }

                    if (c.addDataPoint(dataPoint, forceAdd)) {
                        dataPoint.currentCluster = dataPoint.getClusterView(c);
                        toRemove.add(dataPoint);
                    }
                }

                remainingData.removeAll(toRemove);
            }

            // The first snapshot exists as soon as every point has a cluster.
            saveCurrentBestSolution();

            return true;
        }

        private void precomputeCache() {
            // Pairs every occupant with every initial center occupant. SearchPair ignores order,
            // so a pair and its reverse count once.
            Set<SearchPair<EgressAgent>> searchPairs = new HashSet<>();

            for(DataPoint d : dataPoints) {
                for(Cluster c : clusters) {
                    searchPairs.add(new SearchPair<EgressAgent>(d.agent, c.center.dataPoint.agent));
                }
            }

            ExecutorService executor = null;

            try {
                // One worker per available processor; the pool is shut down in the finally block,
                // including on cancellation.
                executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

                Map<SearchPair<Point3d>, Future<Double>> futures = new HashMap<>();

                for(SearchPair<EgressAgent> sp : searchPairs) {
                    progress.check();

                    final SearchPair<Point3d> pathPair = new SearchPair<>(sp.v1.getLocation(), sp.v2.getLocation());

                    Future<Double> future = executor.submit(() -> {
                        // The clearance radius is half the wider of the two shoulder widths;
                        // widths 0.48 and 0.52 give 0.26.
                        double rad = 0.5 * Math.max(sp.v1.getGeomShoulderWidth(false).getValue(SI.METER),
                                sp.v2.getGeomShoulderWidth(false).getValue(SI.METER));
                        double dist = getAStarDistance.apply(pathPair, rad);
                        return dist;
                    });

                    futures.put(pathPair, future);
                }

                for(Map.Entry<SearchPair<Point3d>, Future<Double>> e : futures.entrySet()) {
                    progress.check();

                    try {
                        distanceCache.put(e.getKey(), e.getValue().get());
                    } catch (InterruptedException | ExecutionException ex) {
                        // A failed search is logged and left out of the cache, so distance()
                        // computes it again when it is needed.
                        ex.printStackTrace();
                    }
                }

            } finally {
                if(executor != null) executor.shutdownNow();
            }
        }

        private void updateDistancesParallel() {
            infernoGetter.updateClusteringDistancesParallel(dataPoints);
        }

        private void verifyClusters() {
            // Enforces the final rules on one cluster and returns false when the whole cluster
            // must go; the members it removes are added to the unclustered set.
            Function<Cluster, Boolean> verifyCluster = cluster -> {
                // in case the medoid was not updated using the points in it's cluster at the end of iteration
                if(cluster.center.dataPoint == null) {
                    // A center left from the initial draw or from means may lack a data point, so
                    // the first member is used as the A* endpoint.
                    cluster.center.dataPoint = cluster.members.iterator().next();
                }

                ClusterCenter medoid = cluster.center;

                assert medoid.dataPoint != null;

                // remove data points with disconnected routes to cluster center
                List<DataPoint> toRemove = null;

                for(DataPoint d : cluster.members) {
                    if(d == medoid.dataPoint) {
                        continue;
                    }

                    // ASTAR is used even in geometric mode, so every kept member has a walkable
                    // path to the center.
                    double dist = distance(d, cluster.center, DistanceMetric.ASTAR);
                    if(dist == ASTAR_MAX_DIST) {
                        if(toRemove == null) {
                            toRemove = new ArrayList<>();
                        }
                        toRemove.add(d);
                        unclusteredOccupants.add(d.agent);
                    }
                }

                if(toRemove != null) {
                    cluster.members.removeAll(toRemove);
                }

                // if size(cluster) < minClusterSize, remove the entire cluster
                if(cluster.members.size() < cluster.minSize) {
                    for(DataPoint d : cluster.members) {
                        unclusteredOccupants.add(d.agent);
                    }

                    return false;
                }

                // if size(cluster) > maxClusterSize, remove the faraway points
                if(cluster.members.size() > cluster.prefSize) {
                    List<DataPoint> membersList = new ArrayList<>(cluster.members);

                    membersList.sort((dp1, dp2) -> (int)Math.signum(dp2.currentCluster.distance - dp1.currentCluster.distance));
                    for(int i = 0; i < (membersList.size() - cluster.prefSize); ++i) {
                        DataPoint extra = membersList.get(i);
                        unclusteredOccupants.add(extra.agent);
                        cluster.members.remove(extra);
                    }
                }

                return true;
            };


            // verify clusters, in parallel for large cluster counts
            Set<Cluster> toRemove = Collections.synchronizedSet(new HashSet<>());

            if(clusters.size() < PARALLEL_CLUSTER_COUNT) {
                for(Cluster c : clusters) {
                    if(!verifyCluster.apply(c)) {
                        toRemove.add(c);
                    }
                }
            }
            else {
                infernoGetter.verifyClusters(clusters, verifyCluster, toRemove);
            }

            clusters.removeAll(toRemove);
        }

        /**
         * Returns the closest cluster that still has room and a finite distance, or null when no
         * cluster qualifies; initialize then falls back to a random forced add.
         */
        private Cluster getNearestCluster(DataPoint dataPoint) {
            double minDist = Double.MAX_VALUE;
            Cluster closest = null;

            for (Cluster c : clusters) {
                if (!c.canJoin(dataPoint)) {
                    continue;
                }

                double dist = distance(dataPoint, c.center);

                if (dist == Double.POSITIVE_INFINITY) continue;

                if (dist < minDist) {
                    minDist = dist;
                    closest = c;
                }
            }

            return closest;
        }

        private double distance(DataPoint point, ClusterCenter center, DistanceMetric distanceMetric) {
            switch (distanceMetric) {
            case EUCLIDEAN:
                return point.agent.getLocation().distance(center.position);

            // Stretches the vertical gap by the multiplier. A point at z=0, a center at z=3 and a
            // multiplier of 4 move the center to z=12, a gap of 12.
            case EUCLIDEAN_PENALIZED_HEIGHT: {
                final Point3d shiftedPosition = new Point3d(center.position);
                final double deltaZ = center.position.z - point.agent.getLocation().z;
                shiftedPosition.z += (heightMultiplier - 1) * deltaZ;

                return point.agent.getLocation().distance(shiftedPosition);
            }

            // The lookup and any search run inside the lock, so concurrent callers wait for one
            // another. Entries stay cached for the life of the instance.
            case ASTAR:
                SearchPair<Point3d> pair = new SearchPair<>(point.agent.getLocation(), center.dataPoint.agent.getLocation());
                double dist;
                synchronized (distanceCache) {
                    if (!distanceCache.containsKey(pair)) {
                        double rad = 0.5 * Math.max(point.agent.getGeomShoulderWidth(false).getValue(SI.METER),
                                center.dataPoint.agent.getGeomShoulderWidth(false).getValue(SI.METER));
                        double d = getAStarDistance.apply(pair, rad);
                        distanceCache.put(pair, d);
                    }

                    dist = distanceCache.get(pair);
                }
                return dist;

            // No listed metric reaches this case; it falls back to plain Euclidean distance.
            default:
                return point.agent.getLocation().distance(center.position);
            }
        }

        /**
         * Uses the metric chosen in the constructor; verifyClusters calls the three-argument form
         * to force ASTAR.
         */
        private double distance(DataPoint dataPoint, ClusterCenter center) {
            return distance(dataPoint, center, distanceMetric);
        }

        private void printState(int iteration) {
            // Does nothing unless the debug property is set, so the calls in cluster() cost
            // nothing by default.
            if(!shouldPrint) return;

            StringBuilder sb = new StringBuilder();

            sb.append(iteration).append(": ");
            for (Cluster c : clusters) {
                sb.append("[");

                boolean first = true;
                for(DataPoint d : c.members) {
                    if(first) first = false;
                    else sb.append(", ");
                    sb.append(d.toString());
                }

                sb.append("] ");
            }

            sb.append("\n Unclustered occupants:\n");

            for(EgressAgent a : unclusteredOccupants) {
                sb.append(a.getName()).append(", ");
            }

            System.out.println(sb.toString());
        }

        /**
         * Constant curves pass through unchanged. Otherwise the bounds widen to half-integers: an
         * integer minimum m becomes m - 0.5, any other minimum becomes floor + 0.5, and the
         * maximum becomes floor + 0.5. Example: min 2 and max 5 become 1.5 and 5.5, while 2.3 and
         * 4.7 become 2.5 and 4.5.
         */
        private static ICurve discretizeCurve(ICurve curve) {
            if(curve == null) return null;

            if(curve instanceof ConstantCurve) {
                return curve;
            }

            Unit unit = curve.getAvg().getUnit();

            double min = curve.getMin().get(unit);
            double max = curve.getMax().get(unit);

            min = min == Math.floor(min) ? min - 0.5 : Math.floor(min) + 0.5;
            max = Math.floor(max) + 0.5;

            UnitDouble minUD = new UnitDouble(min, unit);
            UnitDouble maxUD = new UnitDouble(max, unit);

            if(curve instanceof UniformCurve) {
                return new UniformCurve(minUD, maxUD);
            }

            if(curve instanceof StdNormCurve) {
                return new StdNormCurve(minUD, maxUD, curve.getAvg(), ((StdNormCurve)curve).getStdDev());
            }

            if(curve instanceof LogNormCurve) {
                return new LogNormCurve(minUD, maxUD, curve.getAvg(), ((LogNormCurve)curve).getStdDev());
            }

            assert false;

            return null;
        }

        /*
         * This helper class is used to store pairs of point objects as
         * keys to distance maps.
         */
        public static class SearchPair<T> {
            /**
             * Elements are compared with equals, so location pairs match by value.
             */
            private final T v1;
            private final T v2;

            public SearchPair(T v1, T v2) {
                this.v1 = v1;
                this.v2 = v2;
            }

            /**
             * The sum of the two hashes is the same in either order, matching equals, which
             * accepts the pair reversed; a path from A to B is therefore cached for B to A too.
             */
            public int hashCode() {
                return this.v1.hashCode() + this.v2.hashCode();
            }

            public boolean equals(Object other) {
                if (!(other instanceof SearchPair)) {
                    return false;
                }

                SearchPair otherPair = (SearchPair)other;

                return (this.v1.equals(otherPair.v1) && this.v2.equals(otherPair.v2))
                        || (this.v1.equals(otherPair.v2) && this.v2.equals(otherPair.v1));
            }
        }

        /*
         * This class stores the results generated by running an instance of the algorithm
         */
        public static class ClusteringResult {
            /**
             * Clusters, each with its template and members, plus the occupants that ended up in no
             * cluster; run merges the unclustered sets of all results.
             */
            public final List<Cluster> clusters;
            public final Set<EgressAgent> unClusteredOccs;

            public ClusteringResult(List<Cluster> clusters, Set<EgressAgent> unClusteredOccs) {
                this.clusters = clusters;
                this.unClusteredOccs = unClusteredOccs;
            }
        }
    }
}
