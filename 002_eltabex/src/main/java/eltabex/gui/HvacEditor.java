/*
 * Builds one form for HVAC components: a shared description field above a card layout, with one
 * card of optional number fields per component kind, keyed by FDS parameter name. init picks the
 * card matching the object and loads each parameter from its property map. commit snapshots the
 * fields and writes the description and parameters back in a single named task through the model's
 * task manager.
 */
package eltabex.gui;

import java.awt.CardLayout;
import java.awt.GridBagLayout;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observer;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.hvac.HvacAircoil;
import eltabex.domain.hvac.HvacFan;
import eltabex.domain.hvac.HvacFilter;
import eltabex.domain.hvac.HvacLeak;
import eltabex.domain.hvac.IHvacObject;
import eltabex.unitsystem.UnitSystem;
import melvotra.gui.GridBagHelper;
import melvotra.gui.IEditor;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;
import melvotra.util.AOneTimeTask;

/**
 * Edits an HVAC component (fan, filter, air coil, leak) of the HVAC manager:
 * its description and the FDS HVAC parameters of its kind, kept in the
 * component's property map under their FDS names. A blank field leaves the
 * parameter to FDS's default.
 */
public class HvacEditor implements IEditor<IHvacObject> {
    private final PyroMod d_mod;
    private final guiPanel d_panel = new guiPanel(new GridBagLayout());
    private final guiTextField d_fyi = new guiTextField();
    private final guiPanel d_cards = new guiPanel(new CardLayout());
    /** per kind, its parameters' fields by FDS name */
    private final Map<Class<?>, Map<String, ValueField<Double>>> d_fields = new LinkedHashMap<>();
    /**
     * The object last given to init; validateData only checks fields when it is non-null.
     */
    private IHvacObject d_obj;

    public HvacEditor(PyroMod mod, UnitSystem usys) {
        d_mod = mod;
        // Each kind's arguments alternate an FDS parameter key and its field label.
        addKind(HvacFan.class, "VOLUME_FLOW", Intl.intl("Volume Flow (m³/s):"), "MAX_FLOW", Intl.intl("Max Flow (m³/s):"),
                "MAX_PRESSURE", Intl.intl("Max Pressure (Pa):"), "TAU_FAN", Intl.intl("Ramp Time (s):"));
        addKind(HvacFilter.class, "CLEAN_LOSS", Intl.intl("Clean Loss:"), "LOADING_MULTIPLIER", Intl.intl("Loading Multiplier:"));
        addKind(HvacAircoil.class, "COOLANT_TEMPERATURE", Intl.intl("Coolant Temperature (°C):"),
                "COOLANT_MASS_FLOW", Intl.intl("Coolant Mass Flow (kg/s):"), "EFFICIENCY", Intl.intl("Efficiency:"),
                "FIXED_Q", Intl.intl("Fixed Heat Exchange (kW):"));
        addKind(HvacLeak.class, "AREA", Intl.intl("Leak Area (m²):"), "DISCHARGE_COEFFICIENT", Intl.intl("Discharge Coefficient:"));

        GridBagHelper gb = new GridBagHelper(d_panel);
        gb.addRow(Intl.intl("Description:"), d_fyi, 1.0);
        gb.addFilledRow(d_cards);
        gb.finalizeRows();
    }

    /**
     * keysAndLabels must have an even length and is read in pairs, key at m and label at m + 1;
     * e.g. the filter kind gives fields CLEAN_LOSS and LOADING_MULTIPLIER, in that order, since
     * the map keeps insertion order.
     */
    private void addKind(Class<?> kind, String... keysAndLabels) {
        Map<String, ValueField<Double>> fields = new LinkedHashMap<>();
        guiPanel card = new guiPanel(new GridBagLayout());
        GridBagHelper gb = new GridBagHelper(card, false);
        for (int m = 0; m < keysAndLabels.length; m += 2) {
            ValueField<Double> fld = ValueFields.doubleFld();
            // Allowing null lets a blank field commit as null.
            fld.setNullAllowed(true);
            fields.put(keysAndLabels[m], fld);
            gb.addRow(keysAndLabels[m + 1], fld);
        }
        gb.finalizeRows();
        d_fields.put(kind, fields);
        // The card is named by the kind's class name, the key init passes to CardLayout.show.
        d_cards.add(card, kind.getName());
    }

    /**
     * Returns the fields of the first registered kind the object is an instance of, in
     * registration order, or null when none matches.
     */
    private Map<String, ValueField<Double>> fieldsOf(IHvacObject obj) {
        for (Map.Entry<Class<?>, Map<String, ValueField<Double>>> e : d_fields.entrySet())
            if (e.getKey().isInstance(obj))
                return e.getValue();
        return null;
    }

    @Override
    public void init(IHvacObject obj) {
        d_obj = obj;
        // A null object disables the panel and leaves the fields as they were.
        d_panel.setEnabled(obj != null);
        if (obj != null) {
            d_fyi.setText(obj.getFYI());
            Map<String, ValueField<Double>> fields = fieldsOf(obj);
            if (fields != null) {
                ((CardLayout) d_cards.getLayout()).show(d_cards, obj.getClass().getName());
                for (Map.Entry<String, ValueField<Double>> e : fields.entrySet()) {
                    Object val = obj.getProp(e.getKey());
                    // Any non-numeric or missing property shows as a blank field.
                    e.getValue().setValue(val instanceof Number ? ((Number) val).doubleValue() : null);
                }
            }
        }
        // Reset after loading so the values set here do not count as user edits.
        d_panel.setModified(false);
    }

    @Override
    public IHvacObject commit(IHvacObject obj) {
        // Field values are read into locals here, so the task body uses only this snapshot and not
        // the live fields.
        final String fyi = d_fyi.getText();
        final Map<String, Double> vals = new LinkedHashMap<>();
        Map<String, ValueField<Double>> fields = fieldsOf(obj);
        if (fields != null)
            for (Map.Entry<String, ValueField<Double>> e : fields.entrySet())
                vals.put(e.getKey(), e.getValue().getValue());
        d_mod.getTaskManager().exec(new AOneTimeTask() {
            @Override
            public void run() {
                obj.setFYI(fyi);
                // Each parameter is written, including null for blank fields.
                for (Map.Entry<String, Double> e : vals.entrySet())
                    obj.setProp(e.getKey(), e.getValue());
            }
        }, Intl.intl("Edit HVAC Component"));
        d_panel.setModified(false);
        return obj;
    }

    @Override
    public guiPanel getEditorPanel() { return d_panel; }

    @Override
    public boolean isModified() { return d_panel.isModified(); }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
        // With no object loaded there is nothing to check, so validation passes.
        return d_obj == null || d_panel.validateData(showWarn, allowModify);
    }

    @Override
    public void addObserver(Observer o) { d_panel.addObserver(o); }

    @Override
    public void removeObserver(Observer o) { d_panel.removeObserver(o); }
}
