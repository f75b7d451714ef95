package merlin.mv.gui;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.actions.Undo;
import merlin.data.ICompElement;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.Proxy;
import merlin.data.egress.FloorSort;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.material.TexMappers;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinComboBox;
import merlin.gui.MerlinUDF;
import merlin.gui.OccGroupsPanel;
import merlin.gui.guiUtil;
import merlin.util.MerlinProps;
import merlin.util.MerlinUtil;
import org.jscience.physics.units.SI;
import melvotra.geometry.objs.elem.Elements;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.gui.GridBagHelper;
import melvotra.gui.LinkStatus;
import melvotra.gui.Modifiable;
import melvotra.gui.colorscheme.ColorButton;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiLabel;
import melvotra.gui.guiMultiStateCheckBox;
import melvotra.gui.guiPanel;
import melvotra.gui.guiUnitDoubleField;
import melvotra.gui.guiValueField;
import melvotra.scene3d.geom.IMaterial;
import melvotra.scene3d.geom.MatChannel;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.DoubleVR;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.ListMap;

public class SelectionEditorPanel
    extends APropEditPanel<MerlinProps>
    implements IEventObserver {

    private static class FloorSortPnl extends EditorPanel {
        private static class FloorProp<ValT> implements CompElementActions.IObjectProp<ICompElement, ValT> {
            private final FloorSort.Prop<ValT> d_floorProp;

            public FloorProp(FloorSort.Prop<ValT> floorProp) {
                d_floorProp = floorProp;
            }

            @Override
            public Object get(MerlinData md, Collection<? extends ICompElement> objs) {
                return md.floorSortOptions.get(d_floorProp);
            }

            /**
             * Each change is its own undo step that restores the whole floorSortOptions object.
             * The bound objects are not used.
             */
            @Override
            public void set(MerlinData md, Collection<? extends ICompElement> objs, ValT newVal) {
                Undo.begin(Intl.intl("Set Property"));
                Undo.insertUndoEntry_restore(md, md.floorSortOptions);
                md.floorSortOptions.set(d_floorProp, newVal);
                Undo.end(md);
            }
        }

        private class UDConn extends UDPropConnection {
            public UDConn(FloorSort.Prop<UnitDouble> prop, guiUnitDoubleField fld) {
                super(new FloorProp<>(prop), fld);
            }

            /**
             * The floor sort options are global settings, so they are shown and committed even
             * when no objects are bound.
             */
            @Override
            protected boolean isDataEmpty() {
                return false; // always include
            }
        }

        private class BoolConn extends BoolPropConnection {
            public BoolConn(FloorSort.Prop<Boolean> prop, guiMultiStateCheckBox cb) {
                super(new FloorProp<>(prop), cb);
            }

            @Override
            protected boolean isDataEmpty() {
                return false; // always include
            }
        }

        private final MerlinData d_md;
        private final guiMultiStateCheckBox d_autoCreateFloorsCB;
        private final guiUnitDoubleField d_autoFloorDistFld;
        private final guiMultiStateCheckBox d_autoSortCompsCB;

        public FloorSortPnl(final MerlinData md) {
            d_md = md;

            d_autoCreateFloorsCB = new guiMultiStateCheckBox(Intl.intl("Automatically create floors"));
            guiUtil.setLongTooltip(
                d_autoCreateFloorsCB,
                Intl.intl("Automatically create new floors when adding/modifying egress\ncomponents "
                    + "if they are outside the <b>Floor height</b> of the previous floor."));

            guiLabel distLbl = new guiLabel(Intl.intl("Floor height:"));
            distLbl.setToolTipText(Intl.intl("The minimum distance between floors to automatically create a new floor."));
            d_autoFloorDistFld = new MerlinUDF(0, DoubleVR.above(0, false));

            d_autoSortCompsCB = new guiMultiStateCheckBox(Intl.intl("Auto sort egress components"));
            guiUtil.setLongTooltip(
                d_autoSortCompsCB,
                Intl.intl(
                    "Automatically sort new and modified egress components (rooms, doors, etc.)\n"
                        + "into appropriate floors."));

            // set fixed size
            d_autoFloorDistFld.setPreferredSize(new Dimension(
                d_autoFloorDistFld.getPreferredSize().width,
                d_autoCreateFloorsCB.getPreferredSize().height - 2));

            // The floor height label and field follow the "create floors" checkbox. Everything
            // follows "auto sort", so creating floors can only be edited while sorting is on.
            LinkStatus.link2(d_autoCreateFloorsCB, new Component[] {distLbl, d_autoFloorDistFld});
            LinkStatus.link2(d_autoSortCompsCB, new Component[] {d_autoCreateFloorsCB, distLbl, d_autoFloorDistFld});

            addConnection(new BoolConn(FloorSort.AUTO_SELECT_FLOOR, d_autoSortCompsCB));
            addConnection(new UDConn(FloorSort.MIN_AUTO_FLOOR_DIST, d_autoFloorDistFld));
            addConnection(new BoolConn(FloorSort.AUTO_CREATE_FLOOR, d_autoCreateFloorsCB));

            guiLabel title = new guiLabel(Intl.intl("Floor Creation/Sorting"));
            title.setFont(title.getFont().deriveFont(Font.BOLD));

            GridBagHelper gb = new GridBagHelper(this);
            gb.d_rowSpace = 1;
            gb.addRow(title, 2);
            gb.indent();
            gb.addRow(d_autoSortCompsCB, GridBagHelper.REMAINING);
            gb.addRow(d_autoCreateFloorsCB, GridBagHelper.REMAINING);
            gb.indent();
            gb.addRow(distLbl, d_autoFloorDistFld);
            gb.finalizeRows();
        }

        /**
         * Events that do not affect FloorSort are ignored, so unrelated changes do not refresh
         * these global controls.
         */
        @Override
        public void update(Events events) {
            if (!events.isAffected(FloorSort.class))
                return;

            super.update(events);
        }
    }

    private static class OccGroupPnl extends EditorPanel {
        private EditorPanel panel1;
        private EditorPanel panel2;

        public OccGroupPnl(final MerlinData md) {
            String followLeaderLbl = Intl.intl("Follow Leader:");
            final guiMultiStateCheckBox cbFollowLeader = new guiMultiStateCheckBox(followLeaderLbl);
            cbFollowLeader.setToolTipText(Intl.intl("Whether the group should follow a leader."));
            final guiMultiStateCheckBox cbRespectSocialDist =
                new guiMultiStateCheckBox((String)OccGroupsPanel.SOCIAL_DIST_IN_GROUP_LBL.v1);
            cbRespectSocialDist.setToolTipText((String)OccGroupsPanel.SOCIAL_DIST_IN_GROUP_LBL.v2);
            final MerlinComboBox<EgressAgent> leaderCb = new MerlinComboBox<>(md, EgressAgent.class);
            LinkStatus.link2(cbFollowLeader, new Component[] {leaderCb});

            // A maximum distance of 0 is allowed, and so is a slowdown time of 0 s. The floor
            // height above requires a value strictly greater than 0.
            final MerlinUDF maxDistanceFld = new MerlinUDF(0, DoubleVR.above(0, true));
            final MerlinUDF slowdownTimeFld = new MerlinUDF(SI.SECOND, UnitDoubleVR.above(0, SI.SECOND, true));

            final guiLabel lMaxDist = new guiLabel((String)OccGroupsPanel.MAX_DIST_LBL.v1);
            lMaxDist.setToolTipText((String)OccGroupsPanel.MAX_DIST_LBL.v2);

            // The color button keeps its natural height but gets a fixed width of 70 px.
            final ColorButton colorBtn = newColorButton();
            final int height = (int)colorBtn.getPreferredSize().getHeight();
            colorBtn.setPreferredSize(new Dimension(70, height));

            panel1 = new EditorPanel();
            panel2 = new EditorPanel();

            GridBagHelper gb = new GridBagHelper(panel1);
            gb.d_rowSpace = 2;

            gb.addRow(lMaxDist, maxDistanceFld, 1.0, GridBagHelper.REMAINING);
            final guiLabel lSlowDown = new guiLabel(Intl.intl("Slowdown Time:"));
            lSlowDown
                .setToolTipText(Intl
                    .intl("Time interval during which the group will keep slowing down after it is disconnected."));
            gb.addRow(lSlowDown, slowdownTimeFld, 1.0, GridBagHelper.REMAINING);
            gb.addRow(cbFollowLeader, leaderCb, 1.0, GridBagHelper.REMAINING);

            gb = new GridBagHelper(panel2);
            gb.d_rowSpace = 2;
            gb.addRow(cbRespectSocialDist, 1.0, GridBagHelper.REMAINING);
            gb.addRow(Intl.intl("Movement Group Color:"), colorBtn);
            gb.finalizeRows();

            CompElementActions.DefProp<ICompElement, EgressAgent> leaderProp =
                new CompElementActions.DefProp<>(OccGroupObj.PROP_GROUP_LEADER);

            panel1.addConnection(new FollowGroupLeaderPropConn(
                new CompElementActions.DefProp<>(OccGroupObj.PROP_REQUIRES_GROUP_LEADER),
                leaderProp, cbFollowLeader, md));

            panel1.addConnection(new GroupLeaderPropConn<>(leaderProp, leaderCb));

            panel1.addConnection(new UDPropConnection(
                new CompElementActions.DefProp<>(OccGroupObj.PROP_MAX_DISTANCE), maxDistanceFld));

            panel1.addConnection(new UDPropConnection(
                new CompElementActions.DefProp<>(OccGroupObj.PROP_SLOWDOWN_TIME), slowdownTimeFld));

            panel2.addConnection(new BoolPropConnection(
                new CompElementActions.DefProp<>(OccGroupObj.PROP_SOCIAL_DIST_IN_GROUP), cbRespectSocialDist));

            panel2.addConnection(new ColorConn(colorBtn, OccGroupObj.PROP_COLOR));

        }

        /**
         * The two halves are returned separately so they can be placed apart. This panel has no
         * connections of its own.
         */
        public List<EditorPanel> getPanels() {
            return Arrays.asList(panel1, panel2);
        }
    }

    public static class FollowGroupLeaderPropConn extends BoolPropConnection {
        private CompElementActions.IObjectProp<ICompElement, EgressAgent> leaderProp;
        private MerlinData md;

        public FollowGroupLeaderPropConn(
            CompElementActions.IObjectProp<ICompElement, Boolean> prop,
            CompElementActions.IObjectProp<ICompElement, EgressAgent> leaderProp,
            guiMultiStateCheckBox control,
            MerlinData md) {
            super(prop, control);
            this.leaderProp = leaderProp;
            this.md = md;
        }

        /**
         * State 2 of the multi-state checkbox is the mixed state of a multi-selection. Committing
         * it would force a single value onto every object, so it is skipped.
         */
        @Override
        public void setProp(Object prop, Collection<? extends ICompElement> objs, guiMultiStateCheckBox comp) {
            if (comp.getState() == 2) {
                return; // intermediate state: nothing to set
            }

            Boolean newval = comp.isSelected() ? Boolean.TRUE : Boolean.FALSE;

            // Turning off "follow leader" also clears the leader. Both writes sit inside one undo
            // entry, so a single undo restores the flag and the leader together.
            if (!newval) {
                // clear the leader
                Undo.begin(Intl.intl("Set Follow Movement Group Leader"));
                setPropRecursive(Intl.intl("Set Movement Group Leader"), leaderProp, objs, null);
                super.setProp(prop, objs, comp);
                Undo.end(md);

                return;
            }
            super.setProp(prop, objs, comp);
        }
    }

    public static class GroupLeaderPropConn<T extends ICompElement>
        extends
        ComboPropConn<T> {

        public GroupLeaderPropConn(
            CompElementActions.IObjectProp<ICompElement, T> prop,
            guiComboBox<T> control) {
            super(Intl.intl("Set Movement Group Leader"), prop, control);
        }

        /**
         * The combo items are cleared first. They are refilled with the proxied agents of the
         * group only when exactly one OccGroupObj is bound, so a selection of zero, several or
         * non-group objects leaves the combo empty and the value unset.
         */
        @Override
        public void initFromProp(Object prop, Collection<? extends ICompElement> objs, guiComboBox<T> comp) {
            comp.setItems(new ICompElement[] {});
            if (objs.size() == 1) {
                Object obj = objs.iterator().next();
                if (obj instanceof OccGroupObj) {
                    Collection<Proxy> proxies = ((OccGroupObj)obj).flatten(Proxy.class);
                    for (Proxy p : proxies) {
                        comp.add(p.getObj());
                    }
                    super.initFromProp(prop, objs, comp);
                }
            }
        }
    }

    public static class UDPropConnection
        extends
        NumberPropConn<UnitDouble> {
        public UDPropConnection(
            CompElementActions.IObjectProp<ICompElement, UnitDouble> prop,
            guiUnitDoubleField control) {
            super(prop, (guiValueField)control, UnitDouble.class);
        }

    }

    public abstract static class APropConnection<T extends JComponent>
        extends
        APropEditorListener
        implements IPropConnection {
        private static final int TYPE_DELAY = 200;
        private Object d_prop; // prop to affect
        private T d_control; // control for reading/writing value
        private Collection<ICompElement> d_data; // bound objects
        private Action d_listenerAction; // listener action
        private Semaphore d_lock; // lock to prevent mutual updates
        private boolean d_live; // whether to make changes immediately or on focus lost

        /**
         * Creates a new property connection
         *
         * @param prop The property to read from and write to the objects
         * @param control The control for user interaction
         */
        public APropConnection(
            Object prop,
            T control) {
            d_prop = prop;
            d_control = control;
            d_live = true;

            // lock to prevent mutual updates
            d_lock = new Semaphore(1);

            // Enter commits through onControlChanged, so a non-live connection still commits on
            // Enter.
            d_listenerAction = new AbstractAction() {

                @Override
                public void actionPerformed(ActionEvent evt) {
                    onControlChanged();
                }
            };

            KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);

            d_control.getInputMap().put(enter, "enter");
            d_control.getActionMap().put("enter", d_listenerAction);
        }

        /**
         * Gets the prop associated with this connection
         *
         * @return Prop id
         */
        protected Object getProp() {
            return d_prop;
        }

        /**
         * Gets the control this is bound to
         *
         * @return Control
         */
        public T getControl() {
            return d_control;
        }

        /**
         * Sets another object to use for update lock, so this can be associated with another
         * instance
         *
         * @param lock
         */
        public void setUpdateLock(Semaphore lock) {
            // Connections that share one Semaphore block each other's updates. This stops one
            // connection's commit from refreshing a sibling mid-edit.
            d_lock = lock;
        }

        /**
         * Gets the instance update lock, will prevent mutual updating cycles if needed
         *
         * @return Lock
         */
        public Semaphore getUpdateLock() {
            return d_lock;
        }

        /**
         * Checks if data is locked
         *
         * @return Whether
         */
        protected boolean isLocked() {
            // Reports whether some holder of the possibly shared lock is busy. It does not take
            // the permit.
            return d_lock.availablePermits() == 0;
        }

        /**
         * Gets the objects that are bound to
         *
         * @return Objects
         */
        public Collection<ICompElement> getObjs() {
            return d_data;
        }

        /**
         * Checks if data is empty
         *
         * @return Whether
         */
        protected boolean isDataEmpty() {
            return d_data == null || d_data.isEmpty();
        }

        /**
         * Checks if the data is modified
         *
         * @param comp Control
         * @return Whether
         */
        protected boolean isModified(T comp) {
            // A control that does not implement Modifiable always counts as modified, so each
            // commit on it writes its value.
            return !(d_control instanceof Modifiable) || ((Modifiable)d_control).isModified();
        }

        /**
         * Sets the modified state of the control
         *
         * @param comp Control
         * @param modified Whether the control is modified before writeback
         */
        protected void setModified(T comp, boolean modified) {
            if (comp instanceof Modifiable) {
                ((Modifiable)comp).setModified(modified);
            }
        }

        /**
         * Commits control changes to objects at prop (called when control updates objects), ensure
         * to save undo
         */
        public abstract void setProp(Object prop, Collection<? extends ICompElement> objs, T comp);

        /**
         * Initializes the control state from prop (called when objects are bound or prop is
         * updated)
         */
        public abstract void initFromProp(Object prop, Collection<? extends ICompElement> objs, T comp);

        @Override
        public void keyPressed(KeyEvent evt) {
        }

        /**
         * Sets whether changes propagate to the model real-time or on "enter"
         *
         * @param live Whether the model is updated when the control changes
         */
        public void setLive(boolean live) {
            d_live = live;
        }

        /**
         * Checks whether control changes are live
         *
         * @return Whether the model is updated when the control changes
         */
        public boolean isLive() {
            return d_live;
        }

        @Override
        public void onControlChanged() {
            if (d_live) {
                commit();
            }
        }

        /**
         * Writes the control's value back to the bound objects. It returns without writing when
         * another holder has the lock, when there is nothing bound, or when the control is not
         * modified. The lock also stops the change events caused by this write from re-entering
         * through update() and overwriting the control while it is being committed.
         */
        @Override
        public void commit() {
            // check lock
            if (!d_lock.tryAcquire()) {
                return;
            }
            // try/finally to release lock on error
            try {

                // check if empty
                if (isDataEmpty()) {
                    return;
                }

                // check modified
                if (!isModified(d_control)) {
                    return;
                }

                MerlinData md = MerlinApp.getApp().getData();
                // Data updates are paused so the observers are not notified part-way through a
                // write that may touch many objects. If setProp throws, the finally block below
                // releases only the lock, and resumeUpdates is not reached.
                md.pauseUpdates();

                setProp(d_prop, d_data, d_control);

                md.resumeUpdates();

                // mark control as unmodified
                setModified(d_control, false);
            }
            finally {
                d_lock.release();
            }
        }

        /**
         * Refreshes the control from the bound objects when the data changes. It is skipped while
         * this connection, or one sharing its lock, is committing, so a write does not echo back
         * into the control that started it.
         */
        @Override
        public void update(Events events) {
            // check lock
            if (!d_lock.tryAcquire()) {
                return;
            }

            // try/finally to release lock on error
            try {
                if (isDataEmpty()) {
                    return;
                }

                initFromProp();
            }
            finally {
                d_lock.release();
            }
        }

        protected void initFromProp() {
            initFromProp(d_prop, d_data, d_control);
        }

        /**
         * The control is refreshed on the Swing event thread after the current event finishes, not
         * inside bind. If release() runs in between, the runnable sees an empty list and leaves
         * the control unchanged.
         */
        @Override
        public void bind(Collection<ICompElement> objs) {
            d_data = objs;
            Runnable r = new Runnable() {

                @Override
                public void run() {

                    // check lock
                    if (!d_lock.tryAcquire()) {
                        return;
                    }

                    // try/finally to release lock on error
                    try {
                        if (isDataEmpty()) {
                            return;
                        }

                        initFromProp();
                    }
                    finally {
                        d_lock.release();
                    }
                }
            };
            SwingUtilities.invokeLater(r);
        }

        @Override
        public void release() {
            // An empty list, not null, is kept after release. isDataEmpty treats both the same
            // way.
            d_data = Collections.emptyList();
        }
    }

    private static class MaterialProp
        extends
        CompElementActions.DefProp<ICompElement, IMaterial> {
        /**
         * One shared planar mapper at the origin is reused for every default UV set.
         */
        private static final IElemSource<Point2d> DEFUV =
            (IElemSource)TexMappers.newPlanarCoordMapper(new Point3d(0, 0, 0));

        public MaterialProp() {
            super(ImportedGeom.PROP_MATERIAL);
        }

        /**
         * The material is read and written only on objects that define it locally, after
         * flattening the collection.
         */
        @Override
        public Object get(MerlinData md, Collection<? extends ICompElement> objs) {
            return super.get(md, CompElementActions.flattenToLocallyDefined(getProp(), objs));
        }

        /**
         * An array whose entries are all the same is treated as one material. For example {A, A,
         * A} becomes {A}, so get reports A and not NON_UNIFORM. A null property array would throw
         * here.
         */
        private IMaterial[] getMats(MerlinData md, Object prop, ICompElement obj) {
            IMaterial[] mats = (IMaterial[])obj.getProperty(prop);
            if (mats.length > 1 && MerlinUtil.isUniform(mats)) {
                mats = new IMaterial[] {mats[0]};
            }
            return mats;
        }

        /**
         * Maps the material count to a display value: none gives null, one gives that material,
         * and more than one gives NON_UNIFORM.
         */
        @Override
        protected Object get(MerlinData md, Object prop, ICompElement obj) {
            IMaterial[] mats = getMats(md, prop, obj);

            if (mats.length == 0) {
                return null;
            }

            if (mats.length == 1) {
                return mats[0];
            }

            return ICompElement.NON_UNIFORM;
        }

        @Override
        public void set(MerlinData md, Collection<? extends ICompElement> objs, IMaterial newVal) {
            super.set(md, CompElementActions.flattenToLocallyDefined(getProp(), objs), newVal);
        }

        /**
         * Replaces the whole material array with the single new material and keeps the UV
         * coordinates consistent with it. Example: old materials {A, B} replaced by C give {C},
         * and each part that had A or B gets default planar UVs for every UV set of C.
         */
        @Override
        protected void set(MerlinData md, Object prop, ICompElement obj, IMaterial newVal) {
            IMaterial[] oldMats = getMats(md, prop, obj);
            // check if already set (as single material)
            if (oldMats.length == 1 && oldMats[0] == newVal) {
                return;
            }

            IGeomNode newGeom = (IGeomNode)obj.getProperty(ImportedGeom.PROP_GEOM);

            // check if needs tex coords
            if (!needsTexCoords(newVal)) {
                // reset tex coords
                newGeom =
                    newGeom.applyUniformProp(Elements.UV, Collections.<String, IElemSource<Point2d>>emptyMap());
            }
            else {
                Set<String> uvSets = newVal.getAttributes().getUVSets();

                // With one old material the whole geometry gets the default UVs. With several,
                // only the parts whose old material is a different instance from the new one get
                // them.
                if (oldMats.length == 1) {
                    // uniform: use default tex coords for every uv set
                    Map<String, IElemSource<Point2d>> newUV = new ListMap<>();
                    for (String set : uvSets) {
                        newUV.put(set, DEFUV);
                    }
                    newGeom = newGeom.applyUniformProp(Elements.UV, newUV);
                }
                else {
                    // apply default tex coord elem to the parts whose material is replaced
                    for (String uvSet : uvSets) {
                        newGeom = newGeom.applyUVElements(uvSet, (m, oldUV) -> {
                            // m is the part index and must fall inside oldMats. oldMats is the
                            // possibly collapsed array from getMats, so a uniform array has
                            // already gone through the length 1 branch.
                            IMaterial oldMat = oldMats[m];
                            return oldMat != newVal ? DEFUV : oldUV;
                        });
                    }
                }
            }

            obj.setProperty(ImportedGeom.PROP_GEOM, newGeom);
            obj.setProperty(prop, new IMaterial[] {newVal});
        }

        /**
         * A material needs UVs when any channel has a texture.
         */
        private static boolean needsTexCoords(IMaterial mat) {
            if (mat == null) {
                return false;
            }

            // any textured channel requires tex coords
            for (MatChannel chnl : MatChannel.values()) {
                if (mat.getAttributes().getTexture(chnl) != null) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Both the display properties and the geometry are recorded because set() rewrites the
         * geometry's UVs as well as the material.
         */
        @Override
        protected void saveState(
            MerlinData md,
            Object prop,
            Collection<? extends ICompElement> objs,
            IMaterial newVal) {
            Undo.insertUndoEntry_propRestore(md, objs, ImportedGeom.PROP_DISPLAY_PROPS); // material properties
            Undo.insertUndoEntry_propRestore(md, objs, ImportedGeom.PROP_GEOM);
        }
    }

    public interface IPropConnection
        extends
        IEventObserver {
        /**
         * Initializes the properties connections initial values
         *
         * @param objs Objects
         */
        void bind(Collection<ICompElement> objs);

        /**
         * Release bound objects
         */
        void release();

        /**
         * Commits changes to the data
         */
        void commit();
    }

    /**
     * Panel that holds property connections
     *
     */
    public static class EditorPanel
        extends
        guiPanel
        implements
        IPropConnection {
        private List<IPropConnection> d_conns = new LinkedList<>();
        private Collection<ICompElement> d_objs = Collections.emptyList();

        @Override
        public void update(Events events) {
            for (IPropConnection conn : d_conns) {
                conn.update(events);
            }
        }

        @Override
        public void commit() {
            for (IPropConnection conn : d_conns) {
                conn.commit();
            }
        }

        protected void addConnection(IPropConnection conn) {
            d_conns.add(conn);
        }

        @Override
        public void bind(Collection<ICompElement> objs) {
            d_objs = objs;

            for (IPropConnection conn : d_conns) {
                conn.bind(objs);
            }
        }

        @Override
        public void release() {
            for (IPropConnection conn : d_conns) {
                conn.release();
            }

            d_objs = Collections.emptyList();
        }

        public Collection<ICompElement> getObjects() {
            return d_objs;
        }
    }

    public static abstract class APropEditorListener
        implements
        ItemListener,
        FocusListener,
        KeyListener,
        ActionListener,
        IEventObserver {

        public abstract void onControlChanged();

        @Override
        public void itemStateChanged(ItemEvent e) {
            onControlChanged();
        }

        /**
         * Unlike itemStateChanged and actionPerformed, focus gain never commits.
         */
        @Override
        public void focusGained(FocusEvent e) {
        }

        @Override
        public void focusLost(FocusEvent e) {
            // Temporary focus loss, for example to a popup or another window, does not commit.
            // Only a permanent focus change does.
            if (e.isTemporary()) {
                return; // ignore temporary focus changes
            }
            onControlChanged();
        }

        @Override
        public void keyPressed(KeyEvent e) {
        }

        @Override
        public void keyReleased(KeyEvent e) {
        }

        @Override
        public void keyTyped(KeyEvent e) {
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            onControlChanged();
        }
    }
}
