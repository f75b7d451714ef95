/*
 * Supplies the view-mode combo box and the floor separation and wall height fields that edit the
 * session's drawing and floor properties, plus toolbars that host them. User edits go straight
 * into the session. Session events flow back through sync methods, which strip the widget
 * listeners while setting values so the update is not written back as a new edit. Each view mode
 * is a fixed combination of the wireframe, outline and material flags: applying a mode writes all
 * three flags, and finding one matches all three.
 */
package results.nativebuffered.mv;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.util.Arrays;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.jscience.physics.units.SI;

import results.Intl;
import results.api.UnitType;
import results.nativebuffered.Geometry;
import results.nativebuffered.session.Session;
import results.nativebuffered.session.SessionMediator;

import melvotra.gui.IListenerStripper;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiLabel;
import melvotra.gui.guiToolBar;
import melvotra.gui.guiUtil;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.Events;
import melvotra.util.IBindable;
import melvotra.util.IEventObserver;
import melvotra.util.IEventRecord;
import melvotra.util.Pair;
import melvotra.util.RWProp;

public class MVViewProps implements IEventObserver, IBindable {

    /**
     * Passed to animateFloors after each committed floor separation value.
     */
    private static final double FLOOR_ANIMATE_TIME = 1.3;
    private final SessionMediator d_mediator;
    private final guiComboBox<ViewMode> d_viewCombo;
    private final ValueField<UnitDouble> d_wallHeightFld;
	private final ValueField<UnitDouble> d_floorSepFld;

    public MVViewProps(SessionMediator mediator, ResultsSceneView sceneView) {
        d_mediator = mediator;

        guiComboBox<ViewMode> cb = new guiComboBox<>(Arrays.asList(ViewMode.values()));
        // Shows each mode's desc text and icon instead of the enum constant's name.
        cb.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                ViewMode mode = (ViewMode) value;
                setText(mode.desc);
                setIcon(mode.icon);
                return this;
            }
        });
        cb.addItemListener(e -> {
            // Item listeners also fire on deselection; acting only on SELECTED applies a mode once
            // per change.
            if (e.getStateChange() != ItemEvent.SELECTED) return;
            ViewMode mode = (ViewMode) cb.getSelectedItem();
            mode.apply(d_mediator.getSession());
        });
        // Capping the maximum at the preferred size keeps the toolbar layout from stretching the
        // combo.
        cb.setMaximumSize(cb.getPreferredSize());
        d_viewCombo = cb;

        // Creates a length field in the session's length unit, with a validator bounded at zero
        // meters, that writes committed values into the given session property in Geometry.LU.
        Function<RWProp<Double>, ValueField<UnitDouble>> newField = (prop) -> {
            ValueField<UnitDouble> fld = ValueFields.udFld(mediator.getUnit(UnitType.LENGTH), UnitDoubleVR.above(0, SI.METER, true));
            fld.setColumns(8);
            fld.setMaximumSize(fld.getPreferredSize());
            fld.addValueCommitListener(e -> {
                UnitDouble udval = fld.getValue();
                // An empty value becomes the Float.MAX_VALUE sentinel; syncFloorSettings() turns
                // that sentinel back into null, but only for the wall height field.
                double dval = udval == null ? Float.MAX_VALUE : udval.get(Geometry.LU);
                d_mediator.getSession().set(prop, dval);

                /*
                 * Hack to get the TextField in fld to select its text on the next event cycle.
                 */
                SwingUtilities.invokeLater(fld::selectAll);
            });
            return fld;
        };
        d_wallHeightFld = newField.apply(Session.WALL_HEIGHT);
        d_wallHeightFld.setNullAllowed(true);
        // A null wall height is shown as the "<full>" text.
        ValueFields.getFormat(d_wallHeightFld).alias(null, Intl.intl("<full>"));

        d_floorSepFld = newField.apply(Session.FLOOR_SEP);
        // Added after the factory's listener, so the session value is written before the floor
        // animation starts.
        d_floorSepFld.addValueCommitListener(e -> sceneView.animateFloors(FLOOR_ANIMATE_TIME));

        sync();                         // initial state
    }

    /**
     * Removes this observer from the mediator's events if it is still connected when collected.
     */
    @Override
    protected void finalize() throws Throwable {
        disconnect();
    }

    @Override
    public void connect() {
        d_mediator.getEvents().addObserver(this);
    }

    @Override
    public void disconnect() {
        d_mediator.getEvents().removeObserver(this);
    }

    private void sync() {
        syncViewMode();
        syncFloorSettings();
    }

    private void syncViewMode() {
        // Listeners are stripped so setSelectedItem does not fire apply and write the flags back.
        // If no mode matches, for example wireframe with outlines on, the combo keeps its previous
        // selection.
        IListenerStripper listeners = guiUtil.stripListeners(d_viewCombo);
        ViewMode mode = ViewMode.find(d_mediator.getSession());
        if (mode != null) {
            d_viewCombo.setSelectedItem(mode);
        }
        listeners.restore();
    }

    private void syncFloorSettings() {
        BiConsumer<ValueField<UnitDouble>, RWProp<Double>> sync = (f, prop) -> {
            // Commit listeners are stripped for the same reason, so setValue does not write back
            // into the session or start a floor animation.
            IListenerStripper listeners = guiUtil.stripListeners(f::addValueCommitListener, f::getValueCommitListeners, f::removeValueCommitListener);
            double dval = d_mediator.getSession().get(prop);
            // Example: a stored wall height of Float.MAX_VALUE shows as null ("<full>"), but the
            // same value in FLOOR_SEP is shown as a number.
            UnitDouble udval = (f == d_wallHeightFld && dval == Float.MAX_VALUE ? null : new UnitDouble(dval, Geometry.LU));
            f.setValue(udval);
            listeners.restore();
        };

        sync.accept(d_wallHeightFld, Session.WALL_HEIGHT);
        sync.accept(d_floorSepFld, Session.FLOOR_SEP);
    }

    public guiToolBar createViewPropsToolBar() {
        guiToolBar tb = new guiToolBar();
        tb.add(new guiLabel(Intl.intl("View Mode:")));
        tb.addSpace(6);
        tb.add(d_viewCombo);
        return tb;
    }

    public guiToolBar createFloorSettingsToolBar() {
        guiToolBar tb = new guiToolBar();
        tb.add(new guiLabel(Intl.intl("Floor Separation:")));
        tb.addSpace(6);
        tb.add(d_floorSepFld);

        tb.addSpace(6);

        tb.add(new guiLabel(Intl.intl("Wall Height:")));
        tb.addSpace(6);
        tb.add(d_wallHeightFld);

        return tb;
    }

    /**
     * The branches are exclusive: if drawing flags and floor settings change in the same batch,
     * only the view mode is resynced.
     */
    @Override
    public void update(Events events) {
        IEventRecord<Session> sevts = events.getEvents(Session.class);
        Session session = d_mediator.getSession();
        if (sevts.isChanged(session, results.api.Events.PATHFINDER_RESULTS_ATTACHED) ||
                sevts.isChanged(session, results.api.Events.PATHFINDER_RESULTS_DETACHED)) {
            sync();
        } else if (sevts.isChanged(session, Session.DRAW_MATERIALS) ||
                sevts.isChanged(session, Session.DRAW_OUTLINES) ||
                sevts.isChanged(session, Session.DRAW_WIREFRAME)) {
            syncViewMode();
        } else if (sevts.isChanged(session, Session.FLOOR_SEP) ||
                sevts.isChanged(session, Session.WALL_HEIGHT)) {
            syncFloorSettings();
        }
    }

    private enum ViewMode {

        MATERIALS(Intl.intl("Textured"), "merlin/icons/textures.png", options(false, false, true)),
        MATERIALS_OUTLINE(Intl.intl("Textured+Outlines"), "merlin/icons/textures.png", options(false, true, true)),
        NO_MATERIALS(Intl.intl("Colors Only"), "merlin/icons/shaded.png", options(false, false, false)),
        NO_MATERIALS_OUTLINE(Intl.intl("Colors+Outlines"), "merlin/icons/shaded.png", options(false, true, false)),
        /**
         * find() returns the first constant whose three flags all match; the five combinations are
         * distinct, so at most one can match.
         */
        WIREFRAME(Intl.intl("Wireframe"), "merlin/icons/wireframe.png", options(true, false, false));

        public final String desc;
        public final Icon icon;
        public final Consumer<Session> apply;
        public final Predicate<Session> find;

        ViewMode(String desc, String iconLoc, Pair<Consumer<Session>, Predicate<Session>> options) {
            this(desc, guiUtil.loadIcon(iconLoc), options);
        }

        ViewMode(String desc, Icon icon, Pair<Consumer<Session>, Predicate<Session>> options) {
            this.desc = desc;
            this.icon = icon;
            this.apply = options.v1;
            this.find = options.v2;
        }

        public void apply(Session session) {
            apply.accept(session);
        }

        public static ViewMode find(Session session) {
            for (ViewMode mode : values()) {
                if (mode.find.test(session)) return mode;
            }
            return null;
        }

        /**
         * Arguments are ordered wireframe, outlines, materials; for example, MATERIALS_OUTLINE
         * passes (false, true, true) and sets outlines and materials on with wireframe off.
         */
        private static Pair<Consumer<Session>, Predicate<Session>> options(boolean wireframe, boolean outlines, boolean materials) {
            Consumer<Session> apply = o -> {
                o.set(Session.DRAW_WIREFRAME, wireframe);
                o.set(Session.DRAW_MATERIALS, materials);
                o.set(Session.DRAW_OUTLINES, outlines);
            };
            // All three flags must equal this mode's values exactly; matching only some of them
            // does not count.
            Predicate<Session> test = s -> s.get(Session.DRAW_MATERIALS) == materials &&
                            s.get(Session.DRAW_OUTLINES) == outlines && s.get(Session.DRAW_WIREFRAME) == wireframe;
            return new Pair<>(apply, test);
        }


    }
}
