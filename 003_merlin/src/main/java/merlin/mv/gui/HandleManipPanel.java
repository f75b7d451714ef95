/*
 * Gives a typed-in view of an ongoing ManipMgr manipulation. A location section shows the
 * manipulation's current point and pushes edited coordinates back as modifications, and a button
 * section commits or cancels it. Both sections hold blank MerlinProps; their state comes from the
 * manager, so update must be called to refresh them, and it passes null props that the overrides
 * ignore. Edits and cancel repaint the render component.
 */
package merlin.mv.gui;

import java.awt.Component;
import java.util.concurrent.Semaphore;

import javax.swing.JButton;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.geom.Geometry;
import merlin.gui.APropEditPanel;
import merlin.gui.IPropEditCommand;
import merlin.util.MerlinProps;

import melvotra.geometry.manip.ManipException;
import melvotra.gui.GridBagHelper;
import melvotra.scene3d.manip.ManipMgr;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.units.UnitPoint3D;

/**
 * GUI for manipulation effectors.  This is used in conjunction with the
 * ManipMgr which performs the actual manipulation
 */
public class HandleManipPanel extends APropEditPanel<MerlinProps> {
    private final Component d_renderComponent;
    private final ManipMgr d_manipMgr;
    private LocPanel d_locPanel;
    private CreateBtPanel d_createPanel; 

    /**
     * Construct handle manipulator panel.  Only one component allows for
     * manipulation of specific handle manipulation for a component (i.e a slab
     * allows manipulation of one point on the slab).
     */
    public HandleManipPanel(ManipMgr manipMgr, Component renderComp) {
        super();
        d_manipMgr = manipMgr;
        d_renderComponent = renderComp;
        
        d_locPanel = new LocPanel();
        d_createPanel = new CreateBtPanel();
        
        // initialize with blank properties.  Update will be done in update() call
        d_locPanel.setProps(new MerlinProps());
        d_createPanel.setProps(new MerlinProps());
        
        addSection(d_locPanel);
        addSeparator();
        addSection(d_createPanel);
    }
    
    /**
     * Update gui component from manip manager value
     */
    public void update() {
        d_locPanel.updateFromProps(null);
        d_createPanel.updateFromProps(null);
    }
    
    @Override
    public boolean requestFocusInWindow() {
        // Focus goes to the X coordinate field.
        return d_locPanel.getXFld().requestFocusInWindow();
    }
    
    
    private class LocPanel extends LocationPanel<MerlinProps> {
        /**
         * One permit is shared by both update directions; a call that finds it taken returns at
         * once instead of waiting, so an update triggered while another is in progress is dropped.
         */
        private final Semaphore d_lock = new Semaphore(1);
        
        @Override
        protected void updateFromProps(MerlinProps props) {
            if (!d_lock.tryAcquire()) {
                // don't want to run two copies of update at a time
                return;
            }
            
            try {
                // Outside a manipulation, the fields keep whatever they last showed.
                if (!d_manipMgr.isManipulating()) {
                    return;
                }
                
                // Shows the last manipulated point, falling back to the start point before any
                // move; if both are null, the fields are unchanged.
                Point3d p = d_manipMgr.getManipLast();
                if (p == null) {
                    p = d_manipMgr.getManipBegin();
                }
                if (p != null) {
                    setValue(new UnitPoint3D(p, Geometry.LENGTH_UNIT));
                }
            } finally {
                d_lock.release();
            }
        }
        
        @Override
        protected void updateToProps(MerlinProps props) {
            if (!d_lock.tryAcquire()) {
                // don't want to run two copies of update at a time
                return;
            }

            try {
                if (!d_manipMgr.isManipulating()) {
                    return;
                }
                
                try {
                    Point3d p = getValue().getPoint3dValue(Geometry.LENGTH_UNIT);
                    ISnapConstraint constraint = d_manipMgr.getManipConstraint();
                    // The typed point is snapped by the manager's constraint when one exists; a
                    // null snap result means nothing is modified or repainted.
                    p = constraint != null ? constraint.snapPoint(p) : p;
                    if (p == null) {
                        return;
                    }
                    
                    // Modifying the manipulation and then repainting keeps the rendered handle in
                    // step with the typed coordinates.
                    d_manipMgr.modify(p);
                    d_renderComponent.repaint();
                } catch (ManipException e) {
                    // user inputted a bad manipulation value; ignore it
                } catch (Throwable e) {
                    // Other failures are printed and swallowed, so the permit is still released by
                    // the outer finally.
                    e.printStackTrace();
                }
            } finally {
                d_lock.release();
            }
        }
    }
    
    private class CreateBtPanel extends APropEditPanel<MerlinProps> {
        private final JButton d_commitBtn;
        private final JButton d_cancelBtn;
        
        public CreateBtPanel() {
            super();
            d_commitBtn = 
                initButton(new JButton(Intl.intl("Commit")),
                    new IPropEditCommand() {
                        public void updateProp(Component c, boolean hardValidate) {
                            // Commit needs both this section and the location section to validate,
                            // so a half-typed coordinate cannot be committed.
                            if (!validateData(hardValidate, hardValidate) ||
                                !d_locPanel.validateData(hardValidate, hardValidate)) 
                            {
                                // data is invalid.  Should not be able to commit this
                                return;
                            }
                            d_manipMgr.end(true);
                        }
                    });
            
            d_cancelBtn = 
                initButton(new JButton(Intl.intl("Cancel")),
                           new IPropEditCommand() {
                        public void updateProp(Component c, boolean hardValidate) {
                            // Cancel validates only this section; the typed coordinates need not
                            // be valid to abandon the manipulation.
                            if (!validateData(hardValidate, hardValidate)) {
                                // data is invalid
                                return;
                            }
                            d_manipMgr.end(false);
                            d_renderComponent.repaint();
                        }
                    });
            
            GridBagHelper gb = new GridBagHelper(this);
            gb.addRow(new Object[] {d_commitBtn});
            gb.addRow(new Object[] {d_cancelBtn});
        }

        @Override
        protected void updateFromProps(MerlinProps props) {
            // Commit is offered only once the manipulation has been modified; Cancel is offered
            // whenever a manipulation is in progress.
            d_commitBtn.setEnabled(d_manipMgr.isManipulating() &&
                                   d_manipMgr.isModified());
            d_cancelBtn.setEnabled(d_manipMgr.isManipulating());
        }
        
        /**
         * The buttons act through their commands, so there is nothing to write back.
         */
        @Override
        protected void updateToProps(MerlinProps props) {}
    }
}
