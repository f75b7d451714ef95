package merlin.mv.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagLayout;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.IOccArea;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.geom.AEgressComp;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressStair;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.value.IFunction1d;
import merlin.geom.IMerlinGeomSrc;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;
import merlin.gui.OccupancyPanel;
import merlin.gui.UnitUpdator;
import merlin.gui.value.IValEditor;
import merlin.unitsystem.UnitSystem;
import merlin.unitsystem.UnitUpdatableComponent;
import merlin.util.MerlinProps;
import merlin.util.MerlinUtil;
import merlin.util.OccAreaListCellRenderer;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.geometry.AABox;
import melvotra.gui.GridBagHelper;
import melvotra.gui.GridBagUtil;
import melvotra.gui.HTMLBtn;
import melvotra.gui.LinkStatus;
import melvotra.gui.Modifiable;
import melvotra.gui.guiDialog;
import melvotra.gui.guiIntField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiMultiStateCheckBox;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;
import melvotra.gui.guiUnitDoubleField;
import melvotra.gui.guiValueField;
import melvotra.units.UnitDouble;
import melvotra.util.Events;
import melvotra.util.IEventObserver;

public class SelectionEditorPanel extends APropEditPanel<MerlinProps> implements melvotra.util.IEventObserver
{
    /**
     * Interface for connecting properties to controls.
     */
    public static interface IPropConnection extends IEventObserver
    {
        /**
         * Commit the control changes to any installed objects.
         */
        public void commit();

        /**
         * Bind the connection to the given set of objects.
         * The bound objects may have heterogeneous types.
         */
        public void bind(Collection<ICompElement> objs);

        /**
         * Release any installed objects.
         */
        public void release();
    }

    public static class EditorPanel extends guiPanel implements IPropConnection
    {
        @Override
        public void update(Events evts)
        {
            for (IPropConnection conn : d_conns)
                conn.update(evts);
        }

        @Override
        public void commit()
        {
            for (IPropConnection conn : d_conns)
                conn.commit();
        }

        protected void addConnection(IPropConnection conn)
        {
            d_conns.add(conn);
        }

        @Override
        public void bind(Collection<ICompElement> objs)
        {
            // d_objs is recorded before the child connections are bound, so getObjects reflects
            // the new binding during their bind calls.
            d_objs = objs;
            for (IPropConnection conn : d_conns)
                conn.bind(objs);
        }

        @Override
        public void release()
        {
            for (IPropConnection conn : d_conns)
                conn.release();

            // reset to the default
            d_objs = Collections.emptyList();
        }

        public Collection<ICompElement> getObjects()
        {
            return d_objs;
        }

        private java.util.List<IPropConnection> d_conns = new LinkedList<>();
        private Collection<ICompElement>        d_objs  = Collections.emptyList();
    }

    /**
     * Listener class for connecting a DefProp to a guiUnitDoubleField.
     */
    public static class UDPropConnection extends NumberPropConn<UnitDouble>
    {
        public UDPropConnection(CompElementActions.IObjectProp<ICompElement, UnitDouble> prop,
                                guiUnitDoubleField            control)
        {
            super(prop, (guiValueField) control, UnitDouble.class);
        }
    }

    private static class RoomPropSect extends EditorPanel
    {
        public RoomPropSect()
        {
            GridBagHelper gb = new GridBagHelper(this);
            gb.d_rowSpace = 1;

            SelectionEditorPanel.addTagCheckBox(this, gb, IEgressOccupiable.TAGS, "safe");
            SelectionEditorPanel.addSpeedModifier(this, gb);
            SelectionEditorPanel.addCapacityEditor(this, gb);
        }
    }

    private static class ActivationSect extends EditorPanel
    {
        public ActivationSect()
        {
            GridBagHelper gb = new GridBagHelper(this);
            SelectionEditorPanel.addConnectorState(this, gb);
        }
    }

    private static class StairSect extends EditorPanel
    {

        public StairSect()
        {
            // The argument to MerlinUDF differs between the fields, for example 6 here and 0 for
            // the length.
            guiUnitDoubleField fldRiser = new MerlinUDF(6);
            IPropConnection connRiser =
                new UDPropConnection(new CompElementActions.DefProp<>(EgressStair.TREAD_RISE),
                                     fldRiser);
            addConnection(connRiser);

            guiUnitDoubleField fldTread = new MerlinUDF(6);
            IPropConnection connTread =
                new UDPropConnection(new CompElementActions.DefProp<>(EgressStair.TREAD_RUN),
                                     fldTread);
            addConnection(connTread);

            guiUnitDoubleField fldLen = new MerlinUDF(0);
            // Length is shown but cannot be edited here.
            fldLen.setEditable(false);
            IPropConnection connLen =
                new UDPropConnection(new CompElementActions.DefProp<>(EgressCorridor.LENGTH),
                                     fldLen);
            addConnection(connLen);

            GridBagHelper gb = new GridBagHelper(this);
            gb.d_rowSpace = 1;
            gb.addRow(new Object[]{Intl.intl("Riser:"), fldRiser});
            gb.addRow(new Object[]{Intl.intl("Tread:"), fldTread});
            gb.addRow(new Object[]{Intl.intl("Length:"), fldLen});
        }
    }

    private static class BoundsSect extends EditorPanel
    {
        public void addToLayout(GridBagHelper gb)
        {
            int  spaceChange    = 3;
            gb.pushSpacing(gb.d_colSpace,spaceChange);

            gb.addRow(new Object[]{Intl.intl("X Bounds:"), d_xBoundsFld, 1.0, 0});
            gb.addRow(new Object[]{Intl.intl("Y Bounds:"), d_yBoundsFld, 1.0, 0});
            gb.addRow(new Object[]{Intl.intl("Z Bounds:"), d_zBoundsFld, 1.0, 0});

            gb.popSpacing();
        }

        public BoundsSect()
        {
            setPreferredSize(new Dimension(150, 70));

            d_xBoundsFld = new guiTextField();
            d_yBoundsFld = new guiTextField();
            d_zBoundsFld = new guiTextField();

            d_xBoundsFld.setEditable(false);
            d_yBoundsFld.setEditable(false);
            d_zBoundsFld.setEditable(false);

            Dimension prefSize = d_xBoundsFld.getPreferredSize();
            // Fields are widened by 30% to fit two formatted values with their units. For example,
            // 100 px becomes 130 px, and all three fields share this size.
            prefSize.width *= 1.3;
            d_xBoundsFld.setPreferredSize(prefSize);
            d_yBoundsFld.setPreferredSize(prefSize);
            d_zBoundsFld.setPreferredSize(prefSize);

            GridBagHelper gb = new GridBagHelper(this);
            gb.d_rowSpace = 3;

            gb.addRow(new Object[]{Intl.intl("X Bounds:"), d_xBoundsFld, 1.0, 0});
            gb.addRow(new Object[]{Intl.intl("Y Bounds:"), d_yBoundsFld, 1.0, 0});
            gb.addRow(new Object[]{Intl.intl("Z Bounds:"), d_zBoundsFld, 1.0, 0});

            addConnection(new Updater());
        }

        private void    updateMinMax(Set<ICompElement> objs)
        {
            // With no geometry in the selection, the box keeps its initial empty extents.
            AABox bb = new AABox();
            if (objs != null)
            {
                for (ICompElement ice : objs)
                {
                    if (ice instanceof IMerlinGeomSrc)
                    {
                        AABox box =  ((IMerlinGeomSrc) ice).getBounds();
                        bb.add(box);
                    }
                }
            }

            // Bounds are held in metres and converted to the display length unit for the text.
            Unit    u                      = SI.METER;
            Point3d boundsMin              = bb.getMin();
            Point3d boundsMax              = bb.getMax();
            UnitDouble xMin = new UnitDouble(boundsMin.x, u);
            UnitDouble xMax = new UnitDouble(boundsMax.x, u);
            UnitDouble yMin = new UnitDouble(boundsMin.y, u);
            UnitDouble yMax = new UnitDouble(boundsMax.y, u);
            UnitDouble zMin = new UnitDouble(boundsMin.z, u);
            UnitDouble zMax = new UnitDouble(boundsMax.z, u);

            UnitSystem us   = MerlinApp.getApp().getUnitSystem();
            Unit       dist = us.getLength();

            String xBoundsStr = String.format("%1.2f %s, %1.2f %s", xMin.getValue(dist), dist, xMax.getValue(dist), dist);
            String yBoundsStr = String.format("%1.2f %s, %1.2f %s", yMin.getValue(dist), dist, yMax.getValue(dist), dist);
            String zBoundsStr = String.format("%1.2f %s, %1.2f %s", zMin.getValue(dist), dist, zMax.getValue(dist), dist);

            d_xBoundsFld.setText(xBoundsStr);
            d_xBoundsFld.setToolTipText(xBoundsStr);
            // The caret is moved to the start so the beginning of long text is shown.
            d_xBoundsFld.setCaretPosition(0);
            d_yBoundsFld.setText(yBoundsStr);
            d_yBoundsFld.setToolTipText(yBoundsStr);
            d_yBoundsFld.setCaretPosition(0);
            d_zBoundsFld.setText(zBoundsStr);
            d_zBoundsFld.setToolTipText(zBoundsStr);
            d_zBoundsFld.setCaretPosition(0);
        }

        private class Updater implements IPropConnection
        {
            @Override
            public void commit() {}

            @Override
            public void bind(Collection<ICompElement> objs)
            {
                d_objs = objs;
                update(null);
            }

            @Override
            public void release()
            {
                d_objs = Collections.emptyList();
                // Clearing the marker makes every running updater fail its currency check, so none
                // of them writes to the fields after release.
                d_lastUpdaterThread = null;
            }

            @Override
            public void update(Events evts)
            {
                // Each update starts a fresh thread and marks it as the latest. Any updater
                // already running sees it is no longer current and stops.
                d_lastUpdaterThread = new Thread(new PropUpdater(d_objs));
                d_lastUpdaterThread.start();
            }

            private Collection<ICompElement> d_objs;
        }

        private class PropUpdater implements Runnable
        {
            public PropUpdater(Collection<ICompElement> elements)
            {
                d_elements = elements;
            }

            @Override
            public void run()
            {
                // Each update starts a new thread and overwrites d_lastUpdaterThread, so only the
                // most recently started updater gets past this check. Older ones return without
                // touching the UI, which keeps a slow earlier run from overwriting newer bounds.
                if (d_lastUpdaterThread != Thread.currentThread())
                    return;

                // Update UI
                EventQueue.invokeLater
                    (new Runnable()
                     {
                         @Override
                         public void run()
                         {
                             // The bounds are read from the live selection on the event thread
                             // when this runs, not from d_elements, so they reflect whatever is
                             // selected at that moment.
                             MerlinSelectionModel sel = MerlinApp.getApp().getData().selection;
                             Set<ICompElement>    objs  = sel.getSelected(ICompElement.class);

                             updateMinMax(objs);
                         }
                     });
            }

            private final Collection<ICompElement> d_elements;
        }

        private guiTextField d_xBoundsFld;
        private guiTextField d_yBoundsFld;
        private guiTextField d_zBoundsFld;
        private volatile Thread d_lastUpdaterThread = null;
    }

    private static class RoomInfoSect extends EditorPanel
    {
        public RoomInfoSect()
        {
            d_fldArea = new MerlinUDF(4);
            d_fldArea.setEditable(false);

            d_fldOccs = new guiIntField(0);
            d_fldOccs.setEditable(false);

            d_fldDens = new MerlinUDF(3);
            d_fldDens.setEditable(false);

            Dimension prefSize = d_fldArea.getPreferredSize();
            // The fields are made 15% wider than the area field's natural size, and all three
            // share that width.
            prefSize.width *= 1.15;
            d_fldArea.setPreferredSize(prefSize);
            d_fldOccs.setPreferredSize(prefSize);
            d_fldDens.setPreferredSize(prefSize);

            guiPanel p = new guiPanel(new GridBagLayout());
            GridBagUtil.add(p, d_labArea, 0, 0, 1, 1, 0, 6, 0, 0, 0, 0.0, 0.0, 17);
            GridBagUtil.add(p, d_fldArea, 1, 0, 1, 1, 0, 12, 0, 0, 0, 0.0, 0.0, 17);
            GridBagUtil.add(p, d_labOccs, 0, 1, 1, 1, 3, 6, 0, 0, 0, 0.0, 0.0, 17);
            GridBagUtil.add(p, d_fldOccs, 1, 1, 1, 1, 3, 12, 0, 0, 0, 0.0, 0.0, 17);
            GridBagUtil.add(p, d_labDens, 0, 2, 1, 1, 3, 6, 0, 0, 0, 0.0, 0.0, 17);
            GridBagUtil.add(p, d_fldDens, 1, 2, 1, 1, 3, 12, 0, 0, 0, 0.0, 0.0, 17);

            setLayout(new java.awt.BorderLayout());
            add(p, java.awt.BorderLayout.CENTER);

            addConnection(new Updater());
        }

        public void addToLayout(GridBagHelper gb)
        {
            gb.pushSpacing(gb.d_colSpace,3);

            gb.addRow(new Object[]{d_labArea, d_fldArea, 1.0, 0});
            gb.addRow(new Object[]{d_labOccs, d_fldOccs, 1.0, 0});
            gb.addRow(new Object[]{d_labDens, d_fldDens, 1.0, 0});

            gb.popSpacing();
        }

        /**
         * Accumulate the sum of the values of the given property of a collection
         * ${code objs}. Each object in the collection is checked for the given
         * property. If the property exists, and it is non-null, then it is
         * accumulated. If the property does not exist on any object, a UnitDouble
         * with zero value in {@code defUnit} is returned. Returns null if a newer
         * updater thread has started.
         * @param prop
         * @param objs
         * @param defUnit
         * @return
         */
        private UnitDouble accumulateUD(Object prop, Collection<ICompElement> objs, Unit defUnit)
        {
            UnitDouble udSum = null;

            // Composites are expanded into their leaves, so a group contributes the sum of its
            // members rather than its own value.
            Collection<ICompElement> dColl = MerlinUtil.flattenComposites(objs);

            for (ICompElement leaf : dColl)
            {
                // This check runs for each leaf so that a superseded thread gives up partway
                // through a large selection. The null it returns is discarded, because run()
                // checks the thread again before it uses the area.
                if (d_lastUpdaterThread != Thread.currentThread())
                    return null;

                Object property = leaf.getProperty(prop);

                // NOT_SUPPORTED is a sentinel from ICompElement, so elements without this property
                // are skipped and not cast.
                if ((property    == null) ||
                    (property    == ICompElement.NOT_SUPPORTED))
                {   // This element does not support the given property.
                    continue;
                }

                // This cast assumes that any supported AREA value is a UnitDouble.
                UnitDouble ud = (UnitDouble) property;
                if (ud == null)
                {   // This element does not support the given property.
                    continue;
                }

                // This element supports the given property.
                if (udSum == null)
                {   // This is the first item for which the property is supported - initialize udSum
                    // The first supported value seeds the sum, so the result keeps that element's
                    // unit. Later values are added onto it.
                    udSum  = ud;
                    continue;
                }
                else
                {   // Add the value for the current leaf to the accumulator.
                    udSum  = udSum.add(ud);
                }
            }

            if (udSum == null)
            {   // No values were found, so use the default unit with a value of zero.
                // An empty selection, or one where no element supports the property, yields 0 in
                // defUnit instead of null. Callers can then divide by it and display it without a
                // null check.
                udSum = new UnitDouble(0.0, defUnit);
            }

            return udSum;
        }

        /**
         * Accumulate the sum of the values of the given property of a collection
         * ${code objs}. Each object in the collection is checked for the given
         * property. If the property exists, and it is non-null, then it is
         * accumulated.
         * @param prop
         * @param objs
         * @return
         */
        private int accumulateInt(Object prop, Collection<ICompElement> objs)
        {
            int iSum = 0;

            Collection<ICompElement> dColl = MerlinUtil.flattenComposites(objs);

            for (ICompElement leaf : dColl)
            {
                // A superseded thread stops here and returns 0. run() rechecks the thread before
                // using the count, so this 0 is never shown.
                if (d_lastUpdaterThread != Thread.currentThread())
                    return 0;

                Object property = leaf.getProperty(prop);

                if ((property    == null) ||
                    (property    == ICompElement.NOT_SUPPORTED))
                {   // This element does not support the given property.
                    continue;
                }

                // This cast assumes that any supported OCC_COUNT value is an Integer.
                Integer i = (Integer) property;
                if (i == null)
                {   // This element does not support the given property.
                    continue;
                }

                // This element supports the given property.
                iSum += i.intValue();
            }

            return iSum;
        }

        private class Updater implements IPropConnection
        {
            @Override
            public void commit() {}

            @Override
            public void bind(Collection<ICompElement> objs)
            {
                d_objs = objs;
                update(null);
            }

            @Override
            public void release()
            {
                d_objs = Collections.emptyList();
                // Setting the marker to null makes in-flight updaters stop at their next check, so
                // released panels are not updated.
                d_lastUpdaterThread = null;
            }

            @Override
            public void update(Events evts)
            {
                // Marks this new thread as the latest. accumulateUD, accumulateInt and run() stop
                // early once a newer thread replaces it.
                d_lastUpdaterThread = new Thread(new PropUpdater(d_objs));
                d_lastUpdaterThread.start();
            }

            private Collection<ICompElement> d_objs;
        }

        private class PropUpdater implements Runnable
        {
            public PropUpdater(Collection<ICompElement> elements)
            {
                d_elements = elements;
            }

            @Override
            public void run()
            {
                // Compute stats
                UnitSystem us       = MerlinApp.getApp().getUnitSystem();
                // The area and density units are taken from the current unit system each run, so
                // the figures follow the user's unit choice.
                Unit       areaUnit = us.getUnit(4);
                final UnitDouble area     = accumulateUD(IEgressOccupiable.AREA,      d_elements, areaUnit);
                final int        occs     = accumulateInt(IEgressOccupiable.OCC_COUNT, d_elements);
                // This check must come before area is used. If a newer updater took over,
                // accumulateUD may have returned null, and area.getValue would throw.
                if (d_lastUpdaterThread != Thread.currentThread())
                    return;

                // When nothing in the selection has an area, a is 0. The density then becomes a
                // double division by zero, giving infinity or NaN, and no exception is thrown. For
                // example, 12 people over 40 area units gives 0.3 in the density unit.
                double     a    = area.getValue(areaUnit);
                final UnitDouble dens = new UnitDouble(occs/a, us.getUnit(3));

                // Update UI
                EventQueue.invokeLater
                    (new Runnable()
                     {
                         @Override
                         public void run()
                         {
                             d_fldArea.setValue(area);
                             d_fldOccs.setValue(occs);
                             d_fldDens.setValue(dens);
                         }
                     });
            }

            private final Collection<ICompElement> d_elements;
        }

        private guiUnitDoubleField d_fldArea;
        private guiIntField        d_fldOccs;
        private guiUnitDoubleField d_fldDens;
        private volatile Thread    d_lastUpdaterThread = null;
        private guiLabel           d_labArea = new guiLabel(Intl.intl("Area:"));
        private guiLabel           d_labOccs = new guiLabel(Intl.intl("Pers:"));
        private guiLabel           d_labDens = new guiLabel(Intl.intl("Density:"));
    }

    public static class ValEditorConn<T, CompT extends JComponent> extends APropConnection<JComponent>
        implements Observer
    {
        public ValEditorConn(CompElementActions.IObjectProp<ICompElement, IFunction1d> prop,
                             IValEditor<T>                                             editor)
        {
            super(prop, editor.getComponent());

            d_editor = editor;

            MerlinApp app  = MerlinApp.getApp();
            MerlinData data = app.getData();
            // This registers for model events for good. Every model event then pushes the editor's
            // value back through onControlChanged.
            data.getEvents().addObserver(this);
        }

        @Override
        public void update(Observable o, Object arg)
        {
            // Commit the value back to model.
            onControlChanged();
        }

        @Override
        public void initFromProp(Object prop, Collection<? extends ICompElement> objs, JComponent comp)
        {
            CompElementActions.IObjectProp funcProp = (CompElementActions.IObjectProp) prop;
            Object obj = funcProp.get(MerlinApp.getApp().getData(), objs);

            Class<T> type = d_editor.getType();
            // When the combined value is not of the editor's type, the editor gets null. For
            // example, a mixed selection yields null, which CapacityEditor shows as "<mixed>".
            d_editor.setValue(type.isInstance(obj) ? type.cast(obj) : null);
            if (comp instanceof Modifiable)
                ((Modifiable)comp).setModified(false);
        }

        @SuppressWarnings("unchecked")
        public void setProp(Object prop, Collection<? extends ICompElement> objs, Object val)
        {
            // A null value means the editor has nothing definite, such as a mixed selection, so
            // the objects are left unchanged.
            if (val == null)
                return;

            CompElementActions.IObjectProp objProp = (CompElementActions.IObjectProp) prop;

            setPropRecursive(Intl.intl("Edit Property"), objProp, objs, val);
        }

        @Override
        public void setProp(Object prop, Collection<? extends ICompElement> objs, JComponent comp)
        {
            T val = d_editor.getValue();
            setProp(prop, objs, val);
        }

        private final IValEditor<T> d_editor;
    }

    public static class CapacityEditor extends HTMLBtn implements Modifiable, IValEditor<IOccCount>, UnitUpdatableComponent
    {
        public CapacityEditor()
        {
            super("");

            UnitUpdator.addComp(this);

            addActionListener
                (e ->
                 {
                     guiDialog dlg = new guiDialog
                         (SwingUtilities.getWindowAncestor(this),
                          Intl.intl("Capacity"),
                          9);

                     MerlinApp  app           = MerlinApp.getApp();
                     MerlinData md            = app.getData();
                     OccupancyPanel occupancyPnl = new OccupancyPanel(app, md);
                     occupancyPnl.set(d_count, md);
                     d_pnl = occupancyPnl.getCountPanel();
                     dlg.getDialogPane().add(d_pnl);

                     if (dlg.doModal() == 1)
                     {
                         IOccCount newCount = occupancyPnl.getCount();

                         // Did the count model change
                         if (!Objects.equals(newCount, d_count))
                         {
                             setValue(newCount);
                             setModified(true);

                             // Notify any connected listener
                             if (d_conn != null)
                                 d_conn.onControlChanged();
                         }
                     }
                 });
            update();
        }

        @Override
        public void add(GridBagHelper gb)
        {
            gb.add(new Object[]{this, 1.0});
        }

        @Override
        public JComponent getComponent()
        {
            return this;
        }

        @Override
        public Class<IOccCount> getType()
        {
            return IOccCount.class;
        }

        @Override
        public boolean isModified()
        {
            return d_modified;
        }

        @Override
        public void setModified(boolean modified)
        {
            d_modified = modified;
        }

        @Override
        public void setValue(IOccCount count)
        {
            // If the value has not changed, the text and the modified flag are left as they are.
            if (Objects.equals(count, d_count))
                return;

            d_count = count;
            update();
            // A value set through this method is treated as coming from the model. The dialog
            // handler calls setModified(true) right afterwards to mark user edits.
            setModified(false);
        }

        @Override
        public IOccCount getValue()
        {
            return d_count;
        }

        public void update()
        {
            // A null count stands for a mixed selection. The entities are escaped because the
            // button text is rendered as HTML.
            setText(d_count != null ? format(d_count) : Intl.intl("&lt;mixed&gt;"));
        }

        public static String format(IOccCount count)
        {
            String txt = null;
            if (count instanceof ConstOccCount)
                txt = String.format(Intl.intl("%d pers"), ((ConstOccCount)count).count);
            else if (count instanceof IOccArea)
                txt = OccAreaListCellRenderer.getOccAreaString
                    ((IOccArea)count, MerlinApp.getApp().getUnitSystem());
            else
                txt = count.toString();

            return txt;
        }

        /**
         * Add a connection.
         */
        public void addConnection(ValEditorConn conn)
        {
            d_conn = conn;
        }

        @Override
        public void update(Unit newUnit)
        {
            update();
        }

        @Override
        public Unit getDisplayUnit()
        {
            // Although this class does not track the global unit system, it needs
            // UnitUpdatableComponent to update its on-screen display.
            return SI.METER;
        }

        private IOccCount d_count;
        private boolean   d_modified = false;
        private guiPanel   d_pnl;
        private ValEditorConn d_conn;
    }

    private static void addCapacityEditor(EditorPanel pnl, GridBagHelper gb)
    {
        // Create a capacity control.

        CapacityEditor editor = new CapacityEditor();

        // Connect the editor to the capacity property.
        CompElementActions.DefProp capProp =
            new CompElementActions.DefProp<>(AEgressComp.PROP_CAPACITY);

        ValEditorConn<IOccCount, ?> connection = new ValEditorConn<>(capProp, editor);
        pnl.addConnection(connection);

        // Allow the connection to be notified from the editor
        editor.addConnection(connection);

        // Add a 'use capacity' checkbox.
        guiMultiStateCheckBox capCb = new guiMultiStateCheckBox(Intl.intl("Capacity:"));
        String ttext = Intl.intl("If checked, sets a custom capacity limit for selected components." +
            "<br>If unchecked, no capacity limit is used for selected components.");
        String ttextH = "<html>" + ttext + "</html>";
        capCb.setToolTipText(ttextH);

        // Connect the capacity checkbox to the capacity-enabled property.
        pnl.addConnection(new BoolPropConnection(new CompElementActions.DefProp<>(AEgressComp.PROP_CAPACITY_ENABLED), capCb) {
            @Override
            public void apply(CompElementActions.IObjectProp<ICompElement, Boolean> prop,
                              Collection<? extends ICompElement> objs, Boolean val)
            {
                super.apply(prop, objs, val);
                // Update the capacity editor to reflect the current state of the model.
                connection.initFromProp();
            }
        });

        // Link the capacity editor's status to the capacity checkbox.
        LinkStatus.link(capCb, new Component[] { editor });

        // Add the editor to the layout
        gb.addRow(new Object[]{capCb, editor, 0, 1.0});
    }
}
