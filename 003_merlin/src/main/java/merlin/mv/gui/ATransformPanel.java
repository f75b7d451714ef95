/*
 * Base property panel for transform manipulators, pairing an optional copy-mode section with a
 * Transform/Cancel completion section. The constructor builds both sections but adds only the mode
 * section, and only when maxAllowableCopies is above 0. Subclasses place the completion section by
 * calling addCompletionPanel. The mode section writes the copy count and randomize flag into the
 * manipulator, and the completion section reads the copy count and canTransform back to relabel
 * and enable its buttons.
 */
package merlin.mv.gui;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.AbstractButton;
import javax.swing.JButton;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.gui.APropEditPanel;
import merlin.gui.IPropEditCommand;
import merlin.manip.ATransformManip;

import melvotra.gui.GridBagHelper;
import melvotra.gui.GridBagUtil;
import melvotra.gui.LinkStatus;
import melvotra.gui.guiButtonGroup;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiIntField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiRadioButton;
import melvotra.util.IntVR;

public abstract class ATransformPanel<T extends ATransformManip> 
    extends APropEditPanel<T> 
{
    private final MerlinData d_data;
    private final ModePanel d_modePnl;
    private final CompletionPanel d_completionPanel;

    /**
     * Called from this constructor before subclass field initializers run, so implementations must
     * not depend on subclass instance fields.
     */
    protected abstract String getXformName();
    
    /**
     * Constructor.
     * @param data merlin data
     * @param maxAllowableCopies maximum allowable copies.  If 0 or less, then
     * no mode panel is shown.  If 1 , then the
     * GUI will allow either default or one copy of the geometry.
     */
    public ATransformPanel(MerlinData data, int maxAllowableCopies) {
        super();
        d_data = data;
        
        // Built unconditionally so addCompletionPanel works even when no mode section exists.
        d_completionPanel = new CompletionPanel(getXformName());
        if (maxAllowableCopies > 0) {
            d_modePnl = new ModePanel(maxAllowableCopies);
            addSection(d_modePnl);
        } else {
            d_modePnl = null;
        }
        
    }
    
    protected void addCompletionPanel() {
        addSeparator();
        addSection(d_completionPanel);
    }
    
    private static class ModePanel extends APropEditPanel<ATransformManip> {
        private final guiRadioButton d_normalBtn = 
            initButton(new guiRadioButton(Intl.intl("Normal Mode"))); 
        private final guiRadioButton d_copyBtn = 
            initButton(new guiRadioButton(Intl.intl("Copy Mode")));
        private final guiIntField d_copiesFld;
        private final guiCheckBox d_randomizeAgentCopiesCB;
        
        public ModePanel(int maxCopies) {
            // Registers COPY_MODE_CHANGED as the change this section responds to.
            super(ATransformManip.COPY_MODE_CHANGED);
            d_copiesFld = initValueField(
                new guiIntField(IntVR.between(1, maxCopies, true, true)));
            d_randomizeAgentCopiesCB = initButton(new guiCheckBox(
                Intl.intl("Randomize Occupant Profile Parameters")));
            
            guiLabel copiesLbl = new guiLabel(Intl.intl("Copies") + ":");
            
            // disable all copy mode fields unless copy button is selected
            LinkStatus.link(d_copyBtn, 
                    new Component[] {d_copiesFld, copiesLbl, d_randomizeAgentCopiesCB}); 
            
            // Grouping makes Normal and Copy mutually exclusive.
            new guiButtonGroup(new AbstractButton[] { d_normalBtn, d_copyBtn});
            
            GridBagHelper gb = new GridBagHelper(this);
            gb.d_rowSpace = 1;
            gb.addRow(new Object[] {d_normalBtn, 0});
            
            // With a single allowed copy, the count field and its label are not laid out, so the
            // choice reduces to normal versus one copy.
            if (maxCopies > 1) {
                gb.addRow(new Object[] {d_copyBtn, copiesLbl, d_copiesFld});
            } else {
                gb.addRow(new Object[] {d_copyBtn, 0});
            }
            gb.addIdentRow(new Object[] {d_randomizeAgentCopiesCB, 0});
        }

        @Override
        protected void updateToProps(ATransformManip props) {
            // Both setters run between pause and resume on the manipulator.
            props.pause();
            // Normal mode is encoded as zero copies: with Copy selected and 3 in the field this
            // sets 3, and with Normal selected it sets 0 whatever the field holds.
            int numCopies = d_copyBtn.isSelected() ? 
                    ((Integer) d_copiesFld.getValue()).intValue() : 0;
            props.setNumCopies(numCopies);
            props.setRandomizeAgentCopies(d_randomizeAgentCopiesCB.isSelected());
            props.resume();
        }

        @Override
        protected void updateFromProps(ATransformManip props) {
            int numCopies = props.getNumCopies();
            // Any positive count selects Copy mode and shows the count; zero or less selects
            // Normal and leaves the field's last value in place.
            if (numCopies > 0) {
                d_copyBtn.setSelected(true);
                d_copiesFld.setValue(numCopies);
            } else {
                d_normalBtn.setSelected(true);
            }
            d_randomizeAgentCopiesCB.setSelected(props.getRandomizeAgentCopies());
        }
        
    }
     
    /**
     * Has buttons for:
     * <ul>
     *   <li> Transform (act on what the user has done)
     *   <li> Cancel (forget what the user is trying to do)
     * </ul>
     */
    private static class CompletionPanel extends APropEditPanel<ATransformManip> {
        private final JButton d_xformBtn;
        private final JButton d_cancelBtn;
        private final String d_baseXformName;
        
        public CompletionPanel(String xformName) {
            // Listens for cancel, transform completion, transform change and copy-mode change, so
            // the buttons' enabled state and label are refreshed after each.
            super(ATransformManip.CANCELLED, 
                  ATransformManip.OBJS_TRANSFORMED, 
                  ATransformManip.TRANSFORM_CHANGED,
                  ATransformManip.COPY_MODE_CHANGED);
            d_baseXformName = xformName;
            
            // Starts with the longer Copy/<name> text so that the shared preferred size computed
            // below is wide enough for either label the button can show.
            d_xformBtn = initButton(new JButton(getCopyModeName()),
                                    new IPropEditCommand() {
                public void updateProp(Component c, boolean hardValidate) {
                    props().transform(c);
                }
            });
            
            d_cancelBtn = initButton(new JButton(Intl.intl("Cancel")),
                                     new IPropEditCommand() {
                public void updateProp(Component c, boolean hardValidate) {
                    props().cancel();
                }
            });
            
            GridBagUtil.add(this, d_xformBtn, 0, 0, 1, 1, 
                            0, 0, 0, 0, 0, 0.0, 0.0,
                            17);
            GridBagUtil.add(this, d_cancelBtn, 0, 1, 1, 1, 
                            6, 0, 0, 0, 0, 0.0, 0.0,
                            17);
            
            // we want these buttons to be the same height/width.  This seems like the 
            // cleanest way, but wish there was an easier approach
            int btnHt = d_xformBtn.getPreferredSize().height;
            // Both buttons take the larger preferred width and the transform button's height,
            // fixed once here; later setText calls do not resize them.
            int maxWidth = Math.max(d_xformBtn.getPreferredSize().width, 
                                    d_cancelBtn.getPreferredSize().width);
            Dimension size = new Dimension(maxWidth, btnHt);
            d_xformBtn.setPreferredSize(size);
            d_cancelBtn.setPreferredSize(size);
        }
        
        private String getCopyModeName() {
            return Intl.intl("Copy") + "/" + d_baseXformName;
        }
        
        protected void updateFromProps(ATransformManip props) {
            // Both buttons follow one rule: they are usable only while the manipulator reports
            // canTransform.
            d_xformBtn.setEnabled(props.canTransform());
            d_cancelBtn.setEnabled(props.canTransform());
            
            // Zero copies shows the plain transform name, and any other count shows Copy/<name>.
            String xformName = props.getNumCopies() == 0 ? 
                d_baseXformName : getCopyModeName();
            d_xformBtn.setText(xformName);
        }    
    }
}
