/*
 * Holds the editable state of one simple control in public fields and turns it into an HTML
 * sentence (formatMessage), a validity check (validateData) and a chain of control objects (save).
 * save builds the chain from the input outward. The input is a Timer, an OR/AND or a
 * sum-and-compare over detector pins, or a DeadbandCtrl. An optional NotOp for reacting to
 * deactivation comes next, then an optional TimeDelayCtrl, then a NotOp when the objects are to be
 * deactivated. load walks the same chain back from the controlled input pin, peeling an outer
 * NotOp, a delay and an inner NotOp in that order, so both methods must keep the same layering.
 * Anything it cannot match is read as a custom input.
 */
package eltabex.gui.controls;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.INamed;
import eltabex.domain.controls.AndOp;
import eltabex.domain.controls.CustomCtrl;
import eltabex.domain.controls.DeadbandCtrl;
import eltabex.domain.controls.IControl;
import eltabex.domain.controls.IntEqualOp;
import eltabex.domain.controls.IntGreaterThanOp;
import eltabex.domain.controls.IntLessThanOp;
import eltabex.domain.controls.ManualCtrl;
import eltabex.domain.controls.NotOp;
import eltabex.domain.controls.OrOp;
import eltabex.domain.controls.SumOp;
import eltabex.domain.controls.TimeDelayCtrl;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.detectors.Timer;
import eltabex.domain.devices.measurers.Clock;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.ISignalSource;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;
import melvotra.gui.guiDialog;
import melvotra.units.UnitDouble;
import melvotra.util.Global;

/**
 * A control in the simple form the control editor offers: an input (a time,
 * detectors, a measurement against a deadband, or custom FDS records), an
 * action on the controlled objects (activate, deactivate, or several changes in
 * time) and a delay. It is read from and built into the control network, and
 * written as the sentence the editor shows, with links on the parts that can be
 * changed.
 */
public class ControlDesc {

    /** The text FDS's start time shows as when no time is given. */
    public static final String TBEGIN = "T_BEGIN";

    /** input kinds */
    public static final int INPUT_TIME = 0, INPUT_DETECTORS = 1, INPUT_DEADBAND = 2, INPUT_CUSTOM = 3;
    /** action kinds */
    public static final int ACTION_ACTIVATE = 0, ACTION_DEACTIVATE = 1, ACTION_MULTIPLE = 2;
    /** logic kinds over the detectors */
    public static final int LOGIC_ANY = 0, LOGIC_ALL = 1, LOGIC_AT_LEAST = 2, LOGIC_AT_MOST = 3, LOGIC_EXACTLY = 4;

    /** The words a kind of controlled object uses for its two states. */
    public static class SinkStrings {
        /**
         * Set once per SinkType; formatMessage takes the verb from activate/deactivate and the
         * deadband side labels from on/off.
         */
        public final String activate, deactivate, on, off, defaultDesc;

        SinkStrings(String activate, String deactivate, String on, String off, String defaultDesc) {
            this.activate = activate;
            this.deactivate = deactivate;
            this.on = on;
            this.off = off;
            this.defaultDesc = defaultDesc;
        }
    }

    /** How the controlled objects change: activated, or created and removed (obstructions, holes). */
    public enum SinkType {
        /**
         * Intl.intl runs once, when the enum constants are created, so these words are fixed from
         * then on.
         */
        ACTIVATE(new SinkStrings(Intl.intl("activate"), Intl.intl("deactivate"), Intl.intl("active"),
                Intl.intl("inactive"), Intl.intl("<Always Active>"))),
        CREATE(new SinkStrings(Intl.intl("create"), Intl.intl("remove"), Intl.intl("present"),
                Intl.intl("absent"), Intl.intl("<Always Present>")));

        public final SinkStrings strings;

        SinkType(SinkStrings strings) {
            this.strings = strings;
        }
    }

    /** whether the sentence carries links */
    private final boolean d_links;
    /** whether the sentence names the controlled objects */
    private final boolean d_displaySinks;

    /**
     * With these defaults the sentence reads: when any detector activates, activate the objects
     * after a delay of 0 s.
     */
    public int d_input = INPUT_DETECTORS;
    public int d_action = ACTION_ACTIVATE;
    public String d_customCtrlName;
    /** the names of the controlled objects when given from outside (then not chosen here), or null */
    public Collection<String> d_dstObjNames;
    /**
     * setSinks replaces this list with a copy, so later changes to the caller's list do not show
     * here.
     */
    public List<ISignalSink> d_dstObjs = new ArrayList<>();
    public List<ILogicOutPin> d_srcDetectors = new ArrayList<>();
    public IDoubleOutPin d_srcMeasurer;
    public UnitDouble d_delay = new UnitDouble(0, SI.SECOND);
    /** whether the deadband's upper bound is the "on" side */
    public boolean d_dbUpper = true;
    /**
     * Index 0 is the lower bound and index 1 the upper; they start as 0 and 1, dimensionless.
     */
    public UnitDouble[] d_dbRange = { new UnitDouble(0, Unit.ONE), new UnitDouble(1, Unit.ONE) };
    /**
     * Unit type key passed to UnitSystem.getSource and SIUS.getUnit; setSourceMeasurer resets it
     * to this same value when the measurer is cleared.
     */
    public int d_dbRangeType = 28;
    public int d_logicType = LOGIC_ANY;
    /** whether the detectors' activation (rather than deactivation) triggers */
    public boolean d_sourceActivates = true;
    /**
     * Used only by the at least, at most and exactly logics; validateData rejects an n above the
     * number of detectors.
     */
    public int d_n = 1;
    /** the time of a time input; null for the start */
    public UnitDouble d_t;

    /**
     * @param links         whether the sentence carries links on its changeable parts
     * @param displaySinks  whether the sentence names the controlled objects
     */
    public ControlDesc(boolean links, boolean displaySinks) {
        d_links = links;
        d_displaySinks = displaySinks;
    }

    // ------------------------------------------------------------------ names

    /** @return the name shown for a controlled object, a detector's pin or a source */
    public static String getName(Object obj) {
        // For a pin, the source's name is used, with a 1-based index appended only when the source
        // has more than one output pin: the second of three pins of D shows as D[2].
        if (obj instanceof IOutPin) {
            ISignalSource src = ((IOutPin) obj).getAttachedSource();
            String name = getName(src);
            List<? extends IOutPin> pins = src.getOutputPins();
            return pins.size() > 1 ? name + "[" + (pins.indexOf(obj) + 1) + "]" : name;
        }
        if (obj instanceof INamed)
            return ((INamed) obj).getName();
        return String.valueOf(obj);
    }

    /** @return how the objects change: created/removed when all are obstructions or holes */
    public static SinkType getSinkType(Collection<?> sinks) {
        // Null or empty gives ACTIVATE, and so does a single object that is neither an obstruction
        // nor a hole; CREATE needs every object to be one of the two.
        if (sinks == null || sinks.isEmpty())
            return SinkType.ACTIVATE;
        for (Object o : sinks)
            if (!(o instanceof IObstruction) && !(o instanceof IHole))
                return SinkType.ACTIVATE;
        return SinkType.CREATE;
    }

    // ------------------------------------------------------------------ setters

    public void setData(int action, int input) {
        // Only the two kinds change; the other fields keep their values, so switching back to an
        // earlier kind shows the earlier choices again.
        d_action = action;
        d_input = input;
    }

    public void setCustomCtrlName(String name) { d_customCtrlName = name; }

    /**
     * Choosing objects drops any names given from outside, because formatMessage and validateData
     * use d_dstObjNames whenever it is non-null.
     */
    public void setSinks(List<? extends ISignalSink> sinks) {
        d_dstObjs = new ArrayList<>(sinks);
        d_dstObjNames = null;
    }

    public void setSinkNames(Collection<String> names) { d_dstObjNames = names; }

    public void setSources(List<? extends ILogicOutPin> pins) { d_srcDetectors = new ArrayList<>(pins); }

    public void setSourceMeasurer(IDoubleOutPin pin) {
        d_srcMeasurer = pin;
        // Without a pin, the unit type falls back to the default 28.
        d_dbRangeType = pin != null ? pin.getUnitType() : 28;
        // the bounds in the unit the measurement shows in (the same numbers for another kind of measurement)
        Unit unit = UnitSystem.getSource(d_dbRangeType).getUnit();
        // Compatible units are converted and keep the physical value; otherwise the number is kept
        // and only the unit changes, so a bound of 5 stays 5 in the new unit.
        for (int i = 0; i < d_dbRange.length; i++)
            d_dbRange[i] = UnitDouble.areCompatible(d_dbRange[i].getUnit(), unit) ? d_dbRange[i].convert(unit)
                    : d_dbRange[i].reinterpret(unit);
    }

    public void setDelay(UnitDouble delay) { d_delay = delay; }

    /** Sets which side of the deadband is "on", given the state chosen for one of its sides. */
    public void setDBLogic(boolean on, boolean lower) { d_dbUpper = lower ? !on : on; }

    /**
     * No ordering check is made here; validateData reports a lower bound above the upper one.
     */
    public void setDBBound(UnitDouble val, boolean lower) { d_dbRange[lower ? 0 : 1] = val; }

    public void setLogicType(int type) { d_logicType = type; }

    public void setSourceActivates(boolean activates) { d_sourceActivates = activates; }

    public void setN(int n) { d_n = n; }

    public void setT(UnitDouble t) { d_t = t; }

    // ------------------------------------------------------------------ sentence

    private String link(String id, String text) {
        // Angle brackets are escaped before wrapping, so placeholders such as <objects> show
        // literally in HTML; the id becomes the link's href. With links off, the escaped text is
        // returned bare.
        String esc = text.replace("<", "&lt;").replace(">", "&gt;");
        return d_links ? "<a href=\"" + id + "\">" + esc + "</a>" : esc;
    }

    /**
     * Strings, such as names given from outside, are used as they are; other objects go through
     * getName. Null or empty gives the placeholder.
     */
    private static String list(Collection<?> objs, String none) {
        if (objs == null || objs.isEmpty())
            return none;
        List<String> names = new ArrayList<>();
        for (Object o : objs)
            names.add(o instanceof String ? (String) o : getName(o));
        return String.join(", ", names);
    }

    private static String format(UnitDouble val) {
        // Null formats as an empty string, so an unset value leaves empty link text.
        return val == null ? "" : Global.format(val.getValueNoUnit()) + " " + val.getUnit();
    }

    /** @return the sentence describing the control, in HTML */
    public String formatMessage(SinkType sinkType) {
        StringBuilder sb = new StringBuilder();
        // Every action except DEACTIVATE, MULTIPLE included, uses the activate word.
        String verb = d_action == ACTION_DEACTIVATE ? sinkType.strings.deactivate : sinkType.strings.activate;
        // Names given from outside are shown without a link, since they are not chosen in this
        // editor.
        String sinks = d_dstObjNames != null ? list(d_dstObjNames, Intl.intl("<objects>"))
                : link("SINKS", list(d_dstObjs, Intl.intl("<objects>")));
        switch (d_input) {
        case INPUT_TIME:
            // Several changes in time name the objects inside the sentence and show no delay; the
            // two checks after the switch skip both for this case.
            if (d_action == ACTION_MULTIPLE) {
                sb.append(Intl.intl("Change the state"));
                if (d_displaySinks)
                    sb.append(Intl.intl(" of ")).append(sinks);
                sb.append(Intl.intl(" at the times given below"));
            } else {
                sb.append(Intl.intl("At time ")).append(link("T", d_t == null ? TBEGIN : format(d_t)));
                sb.append(", ").append(verb);
            }
            break;
        case INPUT_DETECTORS: {
            // The order matches the LOGIC_ constants, which index this array.
            String[] logic = { Intl.intl("any"), Intl.intl("all"), Intl.intl("at least n"), Intl.intl("no more than n"),
                    Intl.intl("exactly n") };
            sb.append(Intl.intl("When ")).append(link("LOGIC", logic[d_logicType]));
            // Only the logics from LOGIC_AT_LEAST up (values 2 to 4) show n.
            if (d_logicType >= LOGIC_AT_LEAST)
                sb.append(" (n = ").append(link("N", Integer.toString(d_n))).append(")");
            sb.append(Intl.intl(" of ")).append(link("DETSOURCES", list(d_srcDetectors, Intl.intl("<detectors>"))));
            sb.append(' ').append(link("ACTIVATE", d_sourceActivates ? Intl.intl("activate") : Intl.intl("deactivate")));
            sb.append(", ").append(verb);
            break;
        }
        case INPUT_DEADBAND:
            // With d_dbUpper true, the lower side reads off and the upper side on, e.g. "When T
            // goes below 20 make it inactive; above 30 make it active".
            sb.append(Intl.intl("When ")).append(link("MSRSOURCES", d_srcMeasurer == null ? Intl.intl("<measurement>") : getName(d_srcMeasurer)));
            sb.append(Intl.intl(" goes below ")).append(link("DBLOWERV", format(d_dbRange[0])));
            sb.append(Intl.intl(" make it ")).append(link("DBLOWERL", d_dbUpper ? sinkType.strings.off : sinkType.strings.on));
            sb.append(Intl.intl("; above ")).append(link("DBUPPERV", format(d_dbRange[1])));
            sb.append(Intl.intl(" make it ")).append(link("DBUPPERL", d_dbUpper ? sinkType.strings.on : sinkType.strings.off));
            break;
        // Covers INPUT_CUSTOM and any other input value.
        default:
            sb.append(Intl.intl("Use the custom control ")).append(link("CUSTOMINPUT",
                    d_customCtrlName == null ? Intl.intl("<none>") : d_customCtrlName));
            sb.append(Intl.intl(" to ")).append(verb);
            break;
        }
        // The objects follow the verb, except in the several-times sentence, which already named
        // them.
        if (d_displaySinks && !(d_input == INPUT_TIME && d_action == ACTION_MULTIPLE))
            sb.append(' ').append(sinks);
        // Custom input and several changes in time show no delay link.
        if (d_input != INPUT_CUSTOM && !(d_input == INPUT_TIME && d_action == ACTION_MULTIPLE))
            sb.append(Intl.intl(" after a delay of ")).append(link("DELAY", format(d_delay)));
        sb.append('.');
        return sb.toString();
    }

    // ------------------------------------------------------------------ checks

    public boolean validateData(java.awt.Component parent, SinkType sinkType, boolean showWarn, boolean allowModify) {
        String msg = null;
        // The checks run in order and only the first failing one is reported. Objects are needed
        // only when the sentence names them and no outside names stand in for them.
        if (d_displaySinks && d_dstObjNames == null && d_dstObjs.isEmpty())
            msg = Intl.intl("Choose the objects the control acts on.");
        else if (d_input == INPUT_DETECTORS && d_srcDetectors.isEmpty())
            msg = Intl.intl("Choose the detectors the control reacts to.");
        else if (d_input == INPUT_DETECTORS && d_logicType >= LOGIC_AT_LEAST && d_n > d_srcDetectors.size())
            msg = Intl.intl("n is larger than the number of detectors.");
        else if (d_input == INPUT_DEADBAND && d_srcMeasurer == null)
            msg = Intl.intl("Choose the measurement the control reacts to.");
        else if (d_input == INPUT_DEADBAND && d_dbRange[0].getValueNoUnit() > d_dbRange[1].getValueNoUnit())
            msg = Intl.intl("The lower bound of the deadband is above the upper bound.");
        if (msg == null)
            return true;
        // With showWarn false, the caller gets only the result.
        if (showWarn)
            guiDialog.showInvalidEntryMessage(parent, msg);
        return false;
    }

    // ------------------------------------------------------------------ network

    /**
     * Builds the control network of the description.
     * @return its output pin, or null for several changes in time and for custom
     *         records (built by the editor)
     */
    public IOutPin save() {
        IOutPin out;
        switch (d_input) {
        case INPUT_TIME:
            if (d_action == ACTION_MULTIPLE)
                return null;
            // With no time given, the Timer gets 0 s, which the sentence shows as T_BEGIN.
            Timer timer = new Timer(d_t != null ? d_t : new UnitDouble(0, SI.SECOND), false);
            out = timer.getOutputPins().get(0);
            break;
        case INPUT_DETECTORS:
            out = detectorLogic();
            // Reacting to deactivation inverts the detector logic before any delay is added; load
            // finds this NotOp inside the delay.
            if (!d_sourceActivates)
                out = chain(new NotOp(), out);
            break;
        case INPUT_DEADBAND: {
            // The bounds are converted to the SI unit of the measured kind before they go into the
            // DeadbandCtrl; trip direction 1 marks the upper side as on, as load reads it.
            Unit si = SIUS.getInstance().getUnit(d_dbRangeType);
            DeadbandCtrl db = new DeadbandCtrl(d_dbUpper ? 1 : 0, d_dbRange[0].convert(si), d_dbRange[1].convert(si));
            db.getInputPin().connect(d_srcMeasurer);
            out = db.getOutputPins().get(0);
            break;
        }
        default:
            return null;
        }
        // A zero or negative delay adds no TimeDelayCtrl, so load reads such a network back with a
        // 0 s delay.
        if (d_delay != null && d_delay.getValueNoUnit() > 0)
            out = chain(new TimeDelayCtrl(d_delay), out);
        // Deactivation wraps the whole chain, delay included, in a NotOp, making it the outermost
        // source load meets; a deadband gets none, since d_dbUpper sets its on side.
        if (d_action == ACTION_DEACTIVATE && d_input != INPUT_DEADBAND)
            out = chain(new NotOp(), out);
        return out;
    }

    /** Feeds the pin into the control and returns the control's output. */
    private static IOutPin chain(IControl ctrl, IOutPin in) {
        // Connects in to the control's input and returns the control's first output pin, so calls
        // can nest into a chain.
        ctrl.getInputPin().connect(in);
        return ctrl.getOutputPins().get(0);
    }

    /**
     * ANY joins all detector pins in an OrOp and ALL in an AndOp; the counting logics sum the pins
     * and compare the sum with n.
     */
    private IOutPin detectorLogic() {
        IControl op;
        switch (d_logicType) {
        case LOGIC_ALL:
            op = new AndOp();
            break;
        case LOGIC_AT_LEAST:
        case LOGIC_AT_MOST:
        case LOGIC_EXACTLY: {
            SumOp sum = new SumOp();
            for (ILogicOutPin pin : d_srcDetectors)
                sum.getInputPin().connect(pin);
            // Strict compares encode the inclusive ones: at least 2 becomes sum > 1, at most 2
            // becomes sum < 3, and exactly 2 stays sum == 2; load adds or subtracts the 1 back.
            IControl cmp = d_logicType == LOGIC_AT_LEAST ? new IntGreaterThanOp(d_n - 1)
                    : d_logicType == LOGIC_AT_MOST ? new IntLessThanOp(d_n + 1) : new IntEqualOp(d_n);
            return chain(cmp, sum.getOutputPins().get(0));
        }
        // Logic values outside 1 to 4 fall back to an OrOp, as for LOGIC_ANY.
        default:
            op = new OrOp();
            break;
        }
        for (ILogicOutPin pin : d_srcDetectors)
            op.getInputPin().connect(pin);
        return op.getOutputPins().get(0);
    }

    /** @return the single source connected to the pin, or null */
    private static ISignalSource single(IInPin pin) {
        // Zero or several sources give null, which load then reads as a custom input.
        Collection<? extends ISignalSource> srcs = pin.getConnectedSources();
        return srcs.size() == 1 ? srcs.iterator().next() : null;
    }

    /** Reads the description from the network connected to the controlled input. */
    public void load(IInPin inPin) {
        // The action and the delay are reset first, because the peeling below sets them only when
        // it finds a NotOp or a delay.
        d_action = ACTION_ACTIVATE;
        d_delay = new UnitDouble(0, SI.SECOND);
        ISignalSource src = single(inPin);
        // No single source, e.g. two controls feeding one input, cannot be expressed as a simple
        // description.
        if (src == null) {
            d_input = INPUT_CUSTOM;
            return;
        }
        // The outermost NotOp is read as the action's inversion and one inside the delay as the
        // detectors', mirroring the order save builds.
        if (src instanceof NotOp) {
            d_action = ACTION_DEACTIVATE;
            src = single(((NotOp) src).getInputPin());
        }
        if (src instanceof TimeDelayCtrl) {
            d_delay = ((TimeDelayCtrl) src).getDelay();
            src = single(((TimeDelayCtrl) src).getInputPin());
        }
        if (src instanceof NotOp) {
            d_sourceActivates = false;
            src = single(((NotOp) src).getInputPin());
        } else {
            d_sourceActivates = true;
        }
        if (src instanceof Timer) {
            d_input = INPUT_TIME;
            d_t = ((Timer) src).getTime();
        } else if (src instanceof OrOp || src instanceof AndOp) {
            d_input = INPUT_DETECTORS;
            d_logicType = src instanceof AndOp ? LOGIC_ALL : LOGIC_ANY;
            d_srcDetectors = logicPins(((IControl) src).getInputPin());
        } else if (src instanceof IntGreaterThanOp || src instanceof IntLessThanOp || src instanceof IntEqualOp) {
            d_input = INPUT_DETECTORS;
            if (src instanceof IntGreaterThanOp) {
                d_logicType = LOGIC_AT_LEAST;
                d_n = ((IntGreaterThanOp) src).getN() + 1;
            } else if (src instanceof IntLessThanOp) {
                d_logicType = LOGIC_AT_MOST;
                d_n = ((IntLessThanOp) src).getN() - 1;
            } else {
                d_logicType = LOGIC_EXACTLY;
                d_n = ((IntEqualOp) src).getN();
            }
            ISignalSource sum = single(((IControl) src).getInputPin());
            // With no SumOp behind the compare, the detector list is left empty, which
            // validateData then reports.
            d_srcDetectors = sum instanceof SumOp ? logicPins(((SumOp) sum).getInputPin()) : new ArrayList<>();
        } else if (src instanceof DeadbandCtrl) {
            DeadbandCtrl db = (DeadbandCtrl) src;
            d_input = INPUT_DEADBAND;
            d_dbUpper = db.getTripDirection() == 1;
            d_dbRange = new UnitDouble[] { db.getLowerBound(), db.getUpperBound() };
            Collection<? extends IOutPin> pins = db.getInputPin().getConnections();
            IOutPin pin = pins.size() == 1 ? pins.iterator().next() : null;
            // setSourceMeasurer also converts the bounds just read into the unit of that
            // measurement's kind; a missing pin or a pin that is not a double pin resets the kind
            // to the default.
            setSourceMeasurer(pin instanceof IDoubleOutPin ? (IDoubleOutPin) pin : null);
        } else if (src instanceof CustomCtrl && src == single(inPin) && single(((CustomCtrl) src).getInputPin()) instanceof Clock) {
            d_input = INPUT_TIME;
            d_action = ACTION_MULTIPLE;
        } else if (src instanceof IDevice && src == single(inPin)) {
            // a device that drives the objects straight (DEVC_ID): "any of" its output
            d_input = INPUT_DETECTORS;
            d_logicType = LOGIC_ANY;
            // The pins are read from inPin itself, which the device feeds directly.
            d_srcDetectors = logicPins(inPin);
        } else {
            // Anything else is kept as a custom input, under the source's name when it has one.
            d_input = INPUT_CUSTOM;
            d_customCtrlName = src instanceof ManualCtrl || src instanceof INamed ? ((INamed) src).getName() : null;
        }
    }

    /**
     * Keeps only the logic pins among the connections and drops the others.
     */
    private static List<ILogicOutPin> logicPins(IInPin in) {
        List<ILogicOutPin> pins = new ArrayList<>();
        for (IOutPin pin : in.getConnections())
            if (pin instanceof ILogicOutPin)
                pins.add((ILogicOutPin) pin);
        return pins;
    }
}
