/*
 * Provides a modal editor for a solid pyrolysis reaction, with one tab for the reaction rate and
 * one for its byproducts. The caller loads a Rate and a ReacByproducts into the dialog and later
 * reads new objects back through the save methods. The rate tab displays the rate law as rendered
 * MathML. Radio buttons choose whether the rate is given directly by A and E or by matching a
 * reference rate curve. The threshold temperature field is switched on and off by a caret listener
 * on its exponent, and that enabled state decides both validation and whether the saved threshold
 * is null.
 */
package eltabex.gui.boundcond;

import static eltabex.Intl.intl;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;

import javax.swing.ButtonGroup;
import javax.swing.JTabbedPane;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

import net.sourceforge.jeuclid.swing.JMathComponent;

import eltabex.EltaBex;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.mat.ReacByproducts;
import eltabex.domain.boundcond.mat.SolidReaction.Rate;
import eltabex.domain.boundcond.mat.SolidReaction.Rate.AESpec;
import eltabex.domain.boundcond.mat.SolidReaction.Rate.RefSpec;
import eltabex.gui.boundcond.MaterialPanel.ByproductsPanel;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.Application;
import melvotra.gui.GridBagUtil;
import melvotra.gui.LinkStatus;
import melvotra.gui.TitleSeparator;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.units.UnitDouble;

/**
 * Adds no logic of its own. Each load and save method forwards to the rate panel or to the
 * byproducts panel held in its tabs.
 */
public class SolidPyrolysisReacDlg extends guiDialog {
    private static final long serialVersionUID = 3098408654232113512L;
    
    /**
     * Converts between a Rate and the form fields. Only the spec chosen by the selected radio
     * button, plus the exponents and the threshold, is read back into a new Rate.
     */
    private class RatePanel extends guiPanel {
        private static final long serialVersionUID = -7797851926745888581L;
        
        private final guiRadioButton d_aNeRB;
        private final guiRadioButton d_rateNtempRB;
        /**
         * The fields here carry units. The two exponent fields below hold plain doubles because
         * exponents have no unit.
         */
        private final ValueField<UnitDouble> d_a,
                                             d_e,
                                             d_temp,
                                             d_heatingRate,
                                             d_pyrolysisRange,
                                             d_thresholdValue;
        private final ValueField<Double>     d_massFracExp,
                                             d_thresholdTempExp;
        
        /**
         * Steps run in this order: create the fields, lay out the rows, attach the listener, group
         * and link the buttons, fill in defaults, and finally set the equation content.
         */
        public RatePanel() {
            this.setLayout(new GridBagLayout());
            // Row counter for the grid. Each label is placed at column 0 on row r, and its field
            // at column 1 on the same row, before r is advanced.
            int r = 0;
            
            d_aNeRB = new guiRadioButton(intl("Specify A and E"));
            d_aNeRB.setSelected(true);
            d_rateNtempRB = new guiRadioButton(intl("Match rate curve") + ":");
            guiLabel tempLbl = new guiLabel(intl("Reference Temperature") + ":");
            d_temp = ValueFields.udFld(UnitSystem.getSource(1));
            guiLabel heatingRateLbl = new guiLabel(intl("Heating Rate") + ":");
            d_heatingRate = ValueFields.udFld(UnitSystem.getSource(74));
            guiLabel pyroRangeLbl = new guiLabel(intl("Pyrolysis Range") + ":");
            d_pyrolysisRange = ValueFields.udFld(UnitSystem.getSource(1));
            d_a = ValueFields.udFld(UnitSystem.getSource(50));
            guiLabel aLab = new guiLabel(intl("A (Pre-exponential Factor)") + ":");
            d_e = ValueFields.udFld(UnitSystem.getSource(54));
            guiLabel eLab = new guiLabel(intl("E (Activation Energy)") + ":");
            
            guiLabel massFracLab = new guiLabel(intl("<html>Mass Fraction Exponent (n<sub>s</sub>):</html>"));
            d_massFracExp = ValueFields.doubleFld();
            
            guiLabel ignExpLab = new guiLabel(intl("<html>Exponent (n<sub>t</sub>):</html>"));
            d_thresholdTempExp = ValueFields.doubleFld();
            
            guiLabel ignValueLab = new guiLabel(intl("<html>Value (T<sub>thr</sub>):</html>"));
            d_thresholdValue = ValueFields.udFld(UnitSystem.getSource(1));
            // Empty is allowed at the field level. Whether an empty threshold is an error is
            // decided in validateData, by whether the field is enabled.
            d_thresholdValue.setNullAllowed(true);
            
            // Pads the preferred height by 10 pixels. Without it, the tall rendered fraction and
            // exponents would sit against the controls below.
            // (JEuclid 3.1.9's JMathComponent is final, so the padding is an empty border of a
            // holder panel rather than an overridden getPreferredSize.)
            JMathComponent equation = new JMathComponent();
            guiPanel equationHolder = new guiPanel(new java.awt.BorderLayout());
            equationHolder.setOpaque(false);
            equationHolder.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 10, 0));
            equationHolder.add(equation, java.awt.BorderLayout.CENTER);
            
            TitleSeparator ignTitle = new TitleSeparator(intl("Threshold Temperature"));
            
            GridBagUtil.add(this, equationHolder, 0, r++, 5, 1,
                12, 12, 6,
                12, 0,
                0.0, 0.0, 17);
            
            GridBagUtil.add(this, d_rateNtempRB, 0, r++, 1, 1,
                0, 12, 6,
                12, 0,
                0.0, 0.0, 17);
            GridBagUtil.add(this, tempLbl, 0, r, 1, 1,
                0, 30, 6,
                12, 0,
                0.0, 0.0, 17);
            GridBagUtil.add(this, d_temp, 1, r++, 1, 1,
                0, 0, 6,
                12, 0,
                0.0, 0.0, 17);
            GridBagUtil.add(this, heatingRateLbl, 0, r, 1, 1,
                0, 30, 6,
                12, 0,
                0.0, 0.0, 17);
            GridBagUtil.add(this, d_heatingRate, 1, r++, 1, 1,
                0, 0, 6,
                12, 0,
                0.0, 0.0, 17);
            GridBagUtil.add(this, pyroRangeLbl, 0, r, 1, 1,
                0, 30, 6,
                12, 0,
                0.0, 0.0, 17);
            GridBagUtil.add(this, d_pyrolysisRange, 1, r++, 1, 1,
                0, 0, 6,
                12, 0,
                0.0, 0.0, 17);
            
            GridBagUtil.add(this, d_aNeRB, 0, r++, 1, 1,
                0, 12, 6,
                12, 0,
                0.0, 0.0, 17);
            GridBagUtil.add(this, aLab, 0, r, 1, 1,
                0, 30, 6,
                12, 0,
                0.0, 0.0, 17);
            GridBagUtil.add(this, d_a, 1, r++, 1, 1,
                0, 0, 6,
                12, 0,
                0.0, 0.0, 17);
            GridBagUtil.add(this, eLab, 0, r, 1, 1,
                0, 30, 6,
                12, 0,
                0.0, 0.0, 17);
            GridBagUtil.add(this, d_e, 1, r++, 1, 1,
                0, 0, 6,
                12, 0,
                0.0, 0.0, 17);
            GridBagUtil.add(this, massFracLab, 0, r, 1, 1,
                0, 12, 6,
                12, 0,
                0.0, 0.0, 17);
            GridBagUtil.add(this, d_massFracExp, 1, r++, 1, 1,
                0, 0, 6,
                12, 0,
                0.0, 0.0, 17);
            
            GridBagUtil.add(this, ignTitle, 0, r++, 2, 1,
                0, 12, 6,
                12, 2,
                0.0, 0.0, 17);
            GridBagUtil.add(this, ignExpLab, 0, r, 1, 1,
                0, 30, 6,
                12, 0,
                0.0, 0.0, 17);
            GridBagUtil.add(this, d_thresholdTempExp, 1, r++, 1, 1,
                0, 0, 6,
                12, 0,
                0.0, 0.0, 17);
            GridBagUtil.add(this, ignValueLab, 0, r, 1, 1,
                0, 30, 12,
                12, 0,
                0.0, 0.0, 17);
            GridBagUtil.add(this, d_thresholdValue, 1, r++, 1, 1,
                0, 0, 12,
                12, 0,
                0.0, 0.0, 17);
            
            // The threshold value only applies when its exponent is non-zero
            d_thresholdTempExp.addCaretListener(new CaretListener() {
                @Override
                public void caretUpdate(CaretEvent arg0) {
                    // The exponent is validated silently on every caret move. A half-typed or
                    // unparsable entry is swallowed by the NumberFormatException catch and leaves
                    // the enabled state unchanged until the text parses.
                    try {
                        if (d_thresholdTempExp.validateData(false, false)) {
                            double x = d_thresholdTempExp.getValue();
                            // A parsed zero, including "-0", compares equal to 0.0, so the
                            // threshold label and field are disabled. Typing "0.5" enables them
                            // again.
                            boolean valid = (x != 0.0);
                            ignValueLab.setEnabled(valid);
                            d_thresholdValue.setEnabled(valid);
                        }
                    } catch (NumberFormatException e) {}
                }
            });
            
            // Makes the two rate-specification buttons mutually exclusive, so saveData's
            // isSelected test picks exactly one branch.
            ButtonGroup group = new ButtonGroup();
            group.add(d_aNeRB);
            group.add(d_rateNtempRB);

            // Ties each radio button to the labels and fields of its own specification.
            LinkStatus.link(d_aNeRB, new Component[] {aLab, d_a, eLab, d_e});
            LinkStatus.link(d_rateNtempRB, new Component[] {tempLbl, d_temp, heatingRateLbl, d_heatingRate, 
                pyroRangeLbl, d_pyrolysisRange});
            
            // Both specs are filled from their no-arg constructors, not just the default one.
            // Switching radio buttons therefore never leaves the newly chosen fields empty.
            Rate defRate = new Rate();
            d_massFracExp.setValue(defRate.d_massFracExponent);
            d_thresholdTempExp.setValue(defRate.d_tempExponent);
            d_thresholdValue.setValue(defRate.d_thresholdTemp);
            d_a.setValue(new AESpec().d_a);
            d_e.setValue(new AESpec().d_e);
            d_temp.setValue(new RefSpec().d_refTemp);
            d_heatingRate.setValue(new RefSpec().d_heatingRate);
            d_pyrolysisRange.setValue(new RefSpec().d_pyrolysisRange);
            
            // The default Rate's spec type overrides the earlier hard-coded selection of the
            // A-and-E button.
            if (defRate.d_spec instanceof AESpec) {
                d_aNeRB.setSelected(true);
            } else {
                d_rateNtempRB.setSelected(true);
            }
            
            // Rate equation rendered as MathML, user-editable terms in blue
            String A = "<mstyle mathcolor=\"blue\"><mo>A</mo></mstyle>";
            
            String E = "<mrow><mo>-</mo><mstyle mathcolor=\"blue\"><mo>E</mo></mstyle><mo> </mo></mrow>";
            
            String massFracN = "<mstyle mathcolor=\"blue\"><msub><mo>n</mo><mo>s</mo></msub></mstyle>";
            // Builds the fraction of the two rho terms, subscripted s,i and s0, wrapped in
            // parentheses. The next line raises it to the blue n_s exponent.
            String masFrac = "<mfenced><mfrac><msub><mi>&#961;</mi><mrow><mo>s,i</mo></mrow></msub><msub><mi>&#961;</mi><mrow><mo>s0</mo></mrow></msub></mfrac></mfenced>";
            String massFracWexp = "<msup>" + masFrac + massFracN + "</msup>";
            
            // Renders exp(−E / RT_s). E carries its own leading minus sign and a trailing space.
            String exponent = "<mrow><mo>exp</mo><mfenced><mrow><mfrac>" + E + "<msub><mo>RT</mo><mo>s</mo></msub></mfrac></mrow></mfenced></mrow>";
            
            String ignTemp = "<mstyle mathcolor=\"blue\"><msub><mo>T</mo><mo>thr</mo></msub></mstyle>";
            String ignTempN = "<mstyle mathcolor=\"blue\"><msub><mo>n</mo><mo>t</mo></msub></mstyle>";
            
            // Renders max[0, T_s − T_thr] raised to n_t, with T_thr and n_t in blue like the other
            // user-editable terms.
            String max = "<mrow><mo>max</mo><msup><mfenced open=\"[\" close=\"]\"><mo>0</mo><mrow><msub><mo>T</mo><mo>s</mo></msub><mo>-</mo>" + ignTemp + "</mrow></mfenced>" + ignTempN + "</msup></mrow>";
                
            // The equation is the product of the mass-fraction term, A, the exponential and the
            // threshold term, all scaled up together by one mathsize setting.
            equation.setContent("<mstyle mathsize=\"8mm\"><mrow>" + massFracWexp + A + exponent + max + "</mrow></mstyle>");
        }

        /**
         * Overwrites only the fields of the spec type present in the given Rate. The other spec's
         * fields keep whatever they held before, such as the constructor defaults.
         */
        public void loadData(Rate rate) {
            d_massFracExp.setValue(rate.d_massFracExponent);
            d_thresholdTempExp.setValue(rate.d_tempExponent);
            // When the exponent is zero the stored threshold is not loaded. The field keeps its
            // previous value, and the caret listener is what disables it.
            if (rate.d_tempExponent != 0.0) {
                d_thresholdValue.setValue(rate.d_thresholdTemp);
            }
            if (rate.d_spec instanceof AESpec) {
                d_aNeRB.setSelected(true);
                d_a.setValue(((AESpec) rate.d_spec).d_a);
                d_e.setValue(((AESpec) rate.d_spec).d_e);
            } else {
                // Any spec that is not an AESpec is cast to RefSpec. A third ISpecification type
                // would fail here.
                RefSpec spec = (RefSpec) rate.d_spec;
                d_rateNtempRB.setSelected(true);
                d_heatingRate.setValue(spec.d_heatingRate);
                d_pyrolysisRange.setValue(spec.d_pyrolysisRange);
                d_temp.setValue(spec.d_refTemp);
            }
        }
        
        /**
         * Builds a fresh Rate from the field values. It depends on the fields already having
         * passed validateData.
         */
        public Rate saveData() {
            Rate.ISpecification spec;
            if (d_aNeRB.isSelected()) {
                spec = new AESpec(d_a.getValue(), d_e.getValue());
            } else {
                spec = new RefSpec(d_temp.getValue(), d_pyrolysisRange.getValue(),
                    d_heatingRate.getValue());
            }
            UnitDouble ignValue = null;
            // A disabled threshold, meaning a zero exponent, is saved as null rather than as
            // whatever stale value the field still shows.
            if (d_thresholdValue.isEnabled()) {
                ignValue = d_thresholdValue.getValue();
            }
            // The exponent fields are unboxed with doubleValue, so they must hold values when this
            // is called.
            return new Rate(d_massFracExp.getValue().doubleValue(), 
                d_thresholdTempExp.getValue().doubleValue(), ignValue, spec);
        }
        
        @Override
        public boolean validateData(boolean showWarn, boolean allowModify) {
            if (!super.validateData(showWarn, allowModify)) {
                return false;
            }
            if (d_thresholdValue.isEnabled() && d_thresholdValue.getValue() == null) {
                if (showWarn) {
                    // Warns only when asked. Silent callers, such as the caret listener pattern,
                    // get just the false result.
                    guiDialog.showInvalidEntryMessage(this, intl("Threshold temperature value must be specified."));
                }
                return false;
            }
            return true;
        }
        
    }
    
    private final RatePanel d_ratePanel;
    
    /**
     * Supplied by the caller rather than built here, so its contents and type come from
     * MaterialPanel.
     */
    private final ByproductsPanel d_byproductsPanel;
    
    @SuppressWarnings("unused")
    private UnitSystem d_currentUS;
    
    /**
     * Creates the rate panel itself but takes the byproducts panel as given. Both are placed as
     * tabs in the dialog pane.
     */
    public SolidPyrolysisReacDlg(String title, ByproductsPanel byproductsPanel) {
        super(Application.getApp().getActiveFrame(), title, 9);

        d_currentUS = ((EltaBex) Application.getApp()).getUnitSystem();
        
        d_byproductsPanel = byproductsPanel;
        guiPanel dlgPanel = this.getDialogPane();
        final JTabbedPane tabs = new JTabbedPane();
        dlgPanel.add(tabs);
        
        d_ratePanel = new RatePanel();
        
        tabs.addTab(intl("Rate"), d_ratePanel);
        // Adding the supplied panel as a tab gives it this tab pane as its parent. AWT removes a
        // component from any previous container when it is added to a new one.
        tabs.addTab(intl("Byproducts"), d_byproductsPanel);        
    }
    
    /**
     * Forwards both the byproducts and the current material to the byproducts panel, which needs
     * the material alongside the byproducts.
     */
    public void loadByproducts(ReacByproducts rb, Material currentMat) {
        d_byproductsPanel.loadData(rb, currentMat);
    }
    
    public ReacByproducts saveByproducts() {
        return d_byproductsPanel.saveData();
    }
    
    /**
     * Delegates to the rate panel, which also selects the radio button matching the rate's spec
     * type.
     */
    public void loadRate(Rate rate) {
        d_ratePanel.loadData(rate);
    }
    
    /**
     * Returns a new Rate built from the current fields. Callers should validate the dialog first,
     * because an empty field would otherwise reach the Rate constructor.
     */
    public Rate saveRate() {
        return d_ratePanel.saveData();
    }
    
}
