package eltabex.gui.geom;

import static eltabex.Intl.intl;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JButton;

import eltabex.PyroMod;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.tasks.TransformTask;
import eltabex.util.GeomUtil;

import melvotra.geometry.objs.IDOF;
import melvotra.geometry.objs.transform.ITransform;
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
import melvotra.units.UnitPoint3D;
import melvotra.util.IntVR;
import melvotra.util.Task;

/**
 * Base class for transform dialogs. Supports performing a transformation and
 * previewing it in the document as the local parameters of the dialog box are
 * changed. As is standard, the transformation may be canceled by cancelling
 * the dialog; if the dialog is accepted, then the transformation is retained
 * in the document.
 */
public class TransformDialog extends guiDialog {
    private static final long serialVersionUID = 1063878245649086790L;
    
    private final PyroMod d_mediator;
    private final Collection<? extends IPyroObject> d_objs;
    private final UnitPoint3D d_objCenter;
    
    private final JButton d_useCenterForBase;

    private final guiRadioButton d_copyButton;
    private final guiRadioButton d_moveButton;
    private final ValueField<Integer> d_numCopiesField;
    private final guiPanel d_modePanel;
    
    private final JButton d_previewButton;
    private final Observer d_changedObserver;
    private final boolean d_previewEnabled;
    
    protected void setBase(final UnitPoint3D base) {
    }
    
    /**
     * Return true if the current transform is an identity transformation.
     * By default returns false, and should be overridden by a subclass if it
     * is able to provide this information.
     * @return True if the current transform is an identity transformation.
     */
    protected boolean isIdentityTransform() { return false; }
    
    /**
     * Imprint a transformation based on the current dialog box values onto the
     * given objects. Should only be called if the dialog's data are valid.
     * The given objects may be groups or instances; the dialog itself should
     * ensure that groups and instances are handled appropriately. This is an
     * abstract method when previews are enabled, and should not be called in
     * the case of this class; otherwise, it should be overridden.
     * @param objs Objects to transform.
     * @return TransformTask that will perform the requested transformation.
     * May return null if the transformation cannot be performed.
     */
    protected TransformTask taskTransform(final Collection<? extends IPyroObject> objs) {
        return null;
    }
    
    private boolean d_transformDirty = true;
    private boolean d_transformed = false;
    
    private final int d_maxNumCopies;

    public TransformDialog(
        final String title,
        final PyroMod mediator,
        final Collection<? extends IPyroObject> objs,
        final boolean includeNumCopiesField,
        final boolean supportPreview
    ) {
        super(Application.getApp().getActiveFrame(),title,
            9);

        d_mediator = mediator;
        d_previewEnabled = supportPreview;
        d_objs = objs;
        // Without the copy count field the dialog allows at most one copy, so getNumCopies never
        // returns more than 1.
        d_maxNumCopies = includeNumCopiesField ? Integer.MAX_VALUE : 1;
        // The center is computed once, from the flattened geometry sources, so "Use Center" and
        // init() always use the selection's position at the moment the dialog opened.
        d_objCenter = GeomUtil.getCenter(Hierarchy.flatten(d_objs,IPyroGeomSrc.class));
        d_useCenterForBase = new JButton(intl("Use Center"));
        d_useCenterForBase.setToolTipText(
            "Use the center of the selected objects as the base."
        );
        d_useCenterForBase.addActionListener(new ActionListener() {
            public @Override void actionPerformed(final ActionEvent e) {
                setBase(d_objCenter);
            }
        });

        d_copyButton = new guiRadioButton(intl("Copy"));
        d_moveButton = new guiRadioButton(intl("Move"));
        
        ButtonGroup modeGroup = new ButtonGroup();
        modeGroup.add(d_copyButton);
        modeGroup.add(d_moveButton);
        
        // At least one copy is required when copy mode is on; the field is only enabled while the
        // Copy button is selected.
        d_numCopiesField =
            ValueFields.intFld(1,IntVR.above(1,true));

        final guiLabel numCopiesLab = new guiLabel(intl("Number of Copies")+":");
        LinkStatus.link(d_copyButton,new Component[] {d_numCopiesField,numCopiesLab});
        d_modePanel = new guiPanel(new GridBagLayout());
        TitleSeparator modeSep = new TitleSeparator(intl("Mode"));
        int row = 0;
        GridBagUtil.add(
            d_modePanel,modeSep,0,row,GridBagConstraints.REMAINDER,1,
            0,0,0,0,GridBagConstraints.HORIZONTAL,
            1.0,0,GridBagConstraints.WEST);

        GridBagUtil.add(
            d_modePanel,d_moveButton,0,
            ++row,1,1,
            0,12,6,0,
            0,0,0,GridBagConstraints.WEST
        );
        GridBagUtil.add(
            d_modePanel,d_copyButton,0,
            ++row,1,1,
            0,12,0,6,
            0,0,0,GridBagConstraints.WEST
        );
        
        // The count field and its label are shown only when more than one copy is possible.
        if (d_maxNumCopies > 1) {
            GridBagUtil.add(
                d_modePanel,numCopiesLab,1,row,
                1,1,
                0,0,0,6,
                0,0,0,GridBagConstraints.WEST
            );
            GridBagUtil.add(
                d_modePanel,d_numCopiesField,2,row,
                1,1,
                0,0,0,0,
                0,0,0,GridBagConstraints.WEST
            );
        }
        
        // Move is the default mode, so getNumCopies returns 0 until the user picks Copy.
        d_moveButton.setSelected(true);
        
        if (supportPreview) {
            d_previewButton = new JButton(new AbstractAction(intl("Preview")) {
                private static final long serialVersionUID = -8495383746911170601L;

                public void actionPerformed(ActionEvent e) {
                    if (validateData(true,true)) {
                        transform();
                    }
                }
            });
            addButton(d_previewButton);
            
            // Detect when the parameters for the transform have
            // changed so the transform knows when the document needs to
            // be updated.
            d_changedObserver = new Observer() {
                public void update(Observable o, Object arg) {
                    transformChanged();
                }
            };
            // Every edit in the dialog pane marks the transform as dirty, so the next preview or
            // OK recomputes it instead of reusing the old result.
            getDialogPane().addObserver(d_changedObserver);
        }
        else {
            d_changedObserver =null;
            d_previewButton = null;
        }
    }
    
    /**
     * Subclasses call this at the end of their constructor, after their own fields exist, because
     * setBase is overridden to fill those fields.
     */
    protected void init() {
        setBase(d_objCenter);
        if (d_previewEnabled)
            updatePreviewableStatus(true);
    }
    
    /**
     * Get the local DOF of the transform's local parent.
     * @return Local DOF of the transform's local parent.
     */
    protected IDOF getDOF() {
        return GeomUtil.getDOF(Hierarchy.flatten(d_objs,IPyroGeomSrc.class));
    }
    
    /**
     * Get a short description of what this transform does. This is displayed as
     * a simple imperative verb.
     * @return Short description of what this transform does (imperative verb).
     */
    protected String getTaskDesc() { return intl("Transform Objects"); }
    
    /**
     * Returns 0 in move mode, otherwise the entered count, or exactly 1 when the count field is
     * absent.
     */
    public int getNumCopies() {
        if (d_copyButton.isSelected()) {
            return (d_maxNumCopies == 1
                ? 1
                : d_numCopiesField.getValue().intValue());
        }
        return 0;
    }
    
    protected guiPanel getModePanel() { return d_modePanel; }
    
    protected PyroMod getMediator() { return d_mediator; }
    protected JButton getCenterForBaseButton() { return d_useCenterForBase; }
    
    private void updatePreviewableStatus(final boolean canPreview) {
        if (!d_previewEnabled)
            return;
        final boolean enabled = canPreview;
        d_previewButton.setEnabled(enabled);
    }
    
    private void transformChanged() {
        if (!d_previewEnabled)
            return;
        d_transformDirty = true;
        updatePreviewableStatus(true);
    }
    
    /**
     * The observer is removed during base validation, because validation may rewrite field values
     * and each change would otherwise call transformChanged again. It is re-added whether or not
     * validation passes.
     */
    public @Override boolean validateData(final boolean showWarn, final boolean allowModify) {
        // Disable the observer while validating data to prevent recursion
        getDialogPane().removeObserver(d_changedObserver);
        final boolean result = super.validateData(showWarn, allowModify);
        getDialogPane().addObserver(d_changedObserver);
        if (!result)
            return false;
        
        // If transform valid for DOF, we are OK
        final TransformTask task = taskTransform(d_objs);
        if (task == null)
            return false;
        // Move mode still checks one iteration, because the objects themselves are transformed
        // once.
        final int numIterations = Math.max(1,getNumCopies());
        // Each copy is checked with its own cumulative transform (iteration m+1), because copy two
        // may break a DOF rule even when copy one does not.
        for (int m = 0; m < numIterations; ++m) {
            final ITransform xform = task.getXFormForIteration(m+1);
            final IDOF dof = getDOF();
            if (!xform.getInfo().isAccepted(dof)) {
                if (showWarn) {
                    // list rules
                    final Set<String> rules = new LinkedHashSet<String>();
                    dof.describeRules(rules);
                    String msg = intl("The transformation must obey the following rules:");
                    for (String rule : rules)
                        msg = msg + "\n    " + rule;
                    showInvalidEntryMessage(this, msg);
                }
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Repeated previews with no edit in between do nothing. After an edit, the earlier preview is
     * undone first so the transform is not applied twice.
     */
    private void transform() {
        if (!d_transformDirty)
            return;
        cancelTransform();
        final Task tsk = taskTransform(d_objs);
        if (tsk == null)
            return;
        // Each applied transform is a single task-manager entry, so cancelTransform can remove it
        // with one undo.
        getMediator().getTaskManager().exec(tsk,getTaskDesc());
        d_transformDirty = false;
        d_transformed = true;
        // The preview button stays disabled until a parameter changes again.
        updatePreviewableStatus(false);
    }
    
    /**
     * Reverts only a transform this dialog applied itself, using exactly one undo on the task
     * manager.
     */
    private void cancelTransform() {
        if (!d_transformed)
            return;
        getMediator().getTaskManager().undo();
        d_transformed = false;
        d_transformDirty = true;
    }
    
    protected JButton getPreviewButton() {
        return d_previewButton;
    }
    
    /**
     * OK (result 1) applies or keeps the transform, recomputing it if the preview is out of date;
     * any other result undoes a previewed transform.
     */
    public @Override int doModal() {
        final int result = super.doModal();
        if (result == 1)
            transform();
        else
            cancelTransform();
        return result;
    }

}
