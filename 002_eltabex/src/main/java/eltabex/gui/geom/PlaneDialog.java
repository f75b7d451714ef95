/*
 * Edits a plane through three interchangeable editors (axis-aligned, point plus normal, and plane
 * equation), each a panel stacked in a card layout and picked through a combo box whose selection
 * flips the visible card. load hands the plane to every editor and then selects the one whose
 * plane type matches. The equation and point-normal editors can convert any plane through its
 * Plane3d, while the axis-aligned editor only fills in from an AAPlane. save delegates to
 * whichever editor is selected, so the returned plane's type follows the combo box, not the plane
 * that was loaded.
 */
package eltabex.gui.geom;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.geom.plane.AAPlane;
import eltabex.domain.geom.plane.EuclideanPlane;
import eltabex.domain.geom.plane.IPlane;
import eltabex.domain.geom.plane.PointNormalPlane;
import eltabex.geom.Geometry;
import eltabex.unitsystem.UnitSystem;

import melvotra.geometry.Plane3d;
import melvotra.gui.GridBagHelper;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.units.IUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.util.TypeFilter;

/**
 * Editor for a plane. 
 */
public class PlaneDialog extends guiDialog {
  private static final long serialVersionUID = -1067265634156487241L;
  
  
  private final guiComboBox<IEditor<? extends IPlane>> d_editorCB;
  private final CardLayout d_cards;

  
  public PlaneDialog( Window parent ) {
    super(parent,Intl.intl("Edit Plane"),9);
    // This list order sets the combo box order. Each editor's toString doubles as its card name
    // and as its combo label, so the editors need distinct display names for the cards to switch
    // correctly.
    List<IEditor<? extends IPlane>> editors = Arrays.asList( new AAEditor(), new PointNormalEditor(), new EuclideanEditor() );
    d_editorCB = new guiComboBox<>(editors);
        
    // Get a subpanel in a card layout to show s plane editor.
    d_cards = new CardLayout();
    guiPanel editorPanel = new guiPanel(d_cards);
    for (IEditor<? extends IPlane> editor : editors)
      editorPanel.add(editor.getComponent(), editor.toString());

    // add listener to handle combo box changes
    d_editorCB.addItemListener(e -> {
      // A selection change fires one event for the item losing selection and one for the new item.
      // Without this filter the deselected editor's card could end up showing.
      if ( e.getStateChange() != ItemEvent.SELECTED )
        return; // only handle new item selection
      // The combo only holds editors, so the item can be cast back to flip to its card.
      IEditor<? extends IPlane> newItem = (IEditor<? extends IPlane>) e.getItem();
      d_cards.show(editorPanel, newItem.toString());
    });
    
    // Layout form
    GridBagHelper gb = new GridBagHelper( getDialogPane() );
    gb.addRow( Intl.intl("Plane type:"),d_editorCB );
    gb.addFilledRow( new JSeparator() );
    gb.indent();
    gb.addFilledRow(editorPanel);
    gb.finalizeRows();
  }
  
  
  /**
   * Load the plane type editors with the values from the given plane. 
   * @param plane the plane data to show.
   */
  public void load(IPlane plane) {
    // Every editor is loaded, not just the matching one. Switching type afterwards then starts
    // from values derived from the same plane wherever that editor can convert it.
    for ( IEditor<? extends IPlane> editor : d_editorCB.getAllItems() ) {
      editor.load(plane);
      if ( editor.getFilter().test(plane) )
        d_editorCB.setSelectedItem(editor);
    }
  }
  
  
  /**
   * Create a plane from the current editor's data.
   */
  public IPlane save() {
    // The type comes from the current selection. For example, loading an AAPlane and then choosing
    // "Equation" returns an EuclideanPlane built from the equation fields.
    return d_editorCB.getSelectedItem().save();
  }

  
  
  
  
  
  //////////////////////////////
  //           Editors        //
  //////////////////////////////
  
  private interface IEditor<T extends IPlane> {
    /** @return the predicate checking that an IPlane matches this editor. */
    Predicate<IPlane> getFilter();
    
    /** @return the component for this editor. */
    JComponent getComponent();
    /** Load the UI with data for a plane. */
    void load(IPlane plane);
    /** Create a plane from the UI data */
    T save();
  }
    
  /**
   * Base for the editors: each is its own panel, and the class passed in is the only thing that
   * decides which planes it claims in the dialog's load.
   */
  private static abstract class AEditor<T extends IPlane> extends guiPanel implements IEditor<T> {
    private static final long serialVersionUID = 7079981840797444311L;
    private final Class<T> d_clazz;
    
    /** Ctor */
    public AEditor(Class<T> clazz) {
      d_clazz = clazz;
    }
    
    @Override
    public Predicate<IPlane> getFilter() {
      // A new filter is built from the stored class on each call. The dialog's load tests the
      // incoming plane with it to choose the editor to select.
      return new TypeFilter<>(d_clazz); 
    }
    
    @Override
    public JComponent getComponent() {
      return this;
    }
    
  }


  private static class AAEditor extends AEditor<AAPlane> {
    private static final long serialVersionUID = -605447132620261232L;
    
    private final guiComboBox<AAPlane.Axis> d_axis = new guiComboBox<>(AAPlane.Axis.values());
    private final ValueField<UnitDouble> d_val = ValueFields.udFld(UnitSystem.getSource(0));
    /**
     * true and false stand for the two normal directions along the chosen axis and are stored as
     * the plane's pnormal flag.
     */
    private final guiComboBox<Boolean> d_dirCB = new guiComboBox<>(new Boolean[] {true,false});
    
    public AAEditor() {
      super(AAPlane.class);
      // Labels each entry as '+' or '-' followed by the axis combo's current item, so both choices
      // read as a signed axis rather than true/false.
      d_dirCB.setRenderer(new DefaultListCellRenderer() {
        private static final long serialVersionUID = -726292616128815378L;

        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
          super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
          Boolean dir = (Boolean)value;
          char c = dir ? '+' : '-';
          String lbl = String.format("%c%s", c, d_axis.getSelectedItem() );
          setText(lbl);
          return this;
        }
      });
      // The direction labels embed the axis, so the direction combo is repainted whenever the axis
      // changes to keep its text current.
      d_axis.addItemListener(e -> d_dirCB.repaint());
      
      GridBagHelper gb = new GridBagHelper(this);
      guiPanel axisPnl = new guiPanel(new FlowLayout(FlowLayout.LEFT,gb.d_colSpace,0));
      axisPnl.add(d_axis);
      axisPnl.add( new guiLabel("=") );
      axisPnl.add(d_val);
      gb.addRow(axisPnl,0);
      gb.addRow(Intl.intl("Normal:"), d_dirCB,0);
      gb.finalizeRows();
    }
    
    @Override
    public void load(IPlane plane) {
      // Only an AAPlane fills these fields, since a general plane need not be axis-aligned. Any
      // other type leaves whatever values were already shown.
      if ( plane instanceof AAPlane ) {
        AAPlane aplane = (AAPlane)plane;
        d_axis.setSelectedItem(aplane.axis);
        d_val.setValue( new UnitDouble(aplane.val,Geometry.LU) );
        d_dirCB.setSelectedItem(aplane.pnormal);
      }
    }    
    @Override
    public AAPlane save() {
      // The offset is read back in Geometry.LU, the same unit load used, so loading a plane and
      // saving it again keeps the offset value.
      return new AAPlane( d_axis.getSelectedItem(), (double)d_val.getValue().get(Geometry.LU), d_dirCB.getSelectedItem() );
    }

    
    @Override
    public String toString() {
      return Intl.intl("Axis-aligned");
    }
  }
  
  private static class EuclideanEditor extends AEditor<EuclideanPlane> {
    private static final long serialVersionUID = -3442108797140848653L;
    
    private final ValueField<Double> d_x, d_y, d_z;
    private final ValueField<UnitDouble> d_w;
    
    public EuclideanEditor() {
      super(EuclideanPlane.class);
      IUnitSrc lu = UnitSystem.getSource(0);
      
      // create fields
      d_x = ValueFields.doubleFld();
      d_y = ValueFields.doubleFld();
      d_z = ValueFields.doubleFld();
      d_w = ValueFields.udFld(lu);
      
      GridBagHelper gb = new GridBagHelper(this);
      gb.addFilledRow(Intl.intl("Enter the plane equation (ax + by + cz + d = 0):"));
      gb.addRow("a:", d_x, "b:",d_y, "c:",d_z, "d:",d_w);
      gb.finalizeRows();
    }

    @Override
    public void load(IPlane plane) {
      if ( plane instanceof EuclideanPlane ) {
        EuclideanPlane p = (EuclideanPlane)plane;
        d_x.setValue(p.x);
        d_y.setValue(p.y);
        d_z.setValue(p.z);
        d_w.setValue( new UnitDouble(p.w,Geometry.LU) );
      } else {
        // Any other plane type is shown through its Plane3d coefficients, so this editor can
        // display every plane as an equation.
        Plane3d p = plane.get();
        d_x.setValue(p.x);
        d_y.setValue(p.y);
        d_z.setValue(p.z);
        d_w.setValue( new UnitDouble(p.w,Geometry.LU) );
      }
    }

    @Override
    public EuclideanPlane save() {
      return new EuclideanPlane(d_x.getValue(), d_y.getValue(), d_z.getValue(), (double)d_w.getValue().get(Geometry.LU));
    }

    
    /**
     * An equation whose a, b and c are all zero has no normal and describes no plane, so it is
     * rejected. d is not checked because any d is valid once the normal part is nonzero.
     */
    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
      if ( !super.validateData(showWarn, allowModify) )
        return false;
      // don't allow all zeros.
      if (d_x.getValue() == 0 && d_y.getValue() == 0 && d_z.getValue() == 0 ) {
        if ( showWarn ) {
          JOptionPane.showMessageDialog(this, 
            Intl.intl("At least one of a, b, or c must not be zero."), Intl.intl("Invalid Plane Equation"),       
            JOptionPane.ERROR_MESSAGE);
        }
        return false;
      }
      return true;
    }

    
    @Override
    public String toString() {
      return Intl.intl("Equation");
    }
  }
  
  private static class PointNormalEditor extends AEditor<PointNormalPlane> {
    private static final long serialVersionUID = 2172327532059096893L;
    
    private final ValueField<Double> d_nx = ValueFields.doubleFld(), d_ny = ValueFields.doubleFld(), d_nz = ValueFields.doubleFld();
    private final ValueField<UnitDouble> d_x, d_y, d_z;
    
    public PointNormalEditor() {
      super(PointNormalPlane.class);
      IUnitSrc lu = UnitSystem.getSource(0);
      
      // create fields
      d_x = ValueFields.udFld(lu);
      d_y = ValueFields.udFld(lu);
      d_z = ValueFields.udFld(lu);
      
      GridBagHelper gb = new GridBagHelper(this);
      gb.addRow(Intl.intl("Point on Plane:"), "X:",d_x, "Y:",d_y, "Z:",d_z);
      gb.addRow(Intl.intl("Normal to Plane:"), "X:",d_nx, "Y:",d_ny, "Z:",d_nz);
      gb.finalizeRows();
    }
    
    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
      if ( !super.validateData(showWarn, allowModify) )
        return false;
      // don't allow all zeros.
      if (d_nx.getValue() == 0 && d_ny.getValue() == 0 && d_nz.getValue() == 0 ) {
        if ( showWarn ) {
          JOptionPane.showMessageDialog(this, 
            Intl.intl("At least one of normal's x,y, or z components must not be zero."), Intl.intl("Invalid Plane Equation"),       
            JOptionPane.ERROR_MESSAGE);
        }
        return false;
      }
      return true;
    }
    
    @Override
    public void load(IPlane plane) {
      Vector3d n;
      Point3d p;
      // A PointNormalPlane keeps its own point and normal. Other types are converted through
      // Plane3d, which supplies a normal and some point on the plane.
      if ( plane instanceof PointNormalPlane ) {
        PointNormalPlane pnp = (PointNormalPlane)plane;
        n = pnp.normal;
        p = pnp.point;
      } else {
        Plane3d plane3d = plane.get();
        n = plane3d.getNormal();
        p = plane3d.getPointOnPlane();
      }
      d_nx.setValue(n.x);
      d_ny.setValue(n.y);
      d_nz.setValue(n.z);
      // Point coordinates carry the geometry length unit. Normal components are plain numbers
      // because only their direction matters.
      Unit lu = Geometry.LU;
      d_x.setValue( new UnitDouble(p.x,lu) );
      d_y.setValue( new UnitDouble(p.y,lu) );
      d_z.setValue( new UnitDouble(p.z,lu) );
    }
    
    @Override
    public PointNormalPlane save() {
      Unit lu = Geometry.LU;
      // Each coordinate is converted into Geometry.LU whatever unit the field was edited in, so
      // the stored point is always in geometry units.
      Point3d p = new Point3d( d_x.getValue().get(lu),d_y.getValue().get(lu),d_z.getValue().get(lu) );
      Vector3d n = new Vector3d(d_nx.getValue(), d_ny.getValue(), d_nz.getValue());
      // The normal is stored as a unit vector, so an entered (0, 0, 2) is saved as (0, 0, 1).
      // Reloading therefore shows the normalized components rather than the typed ones.
      n.normalize();
      return new PointNormalPlane(p,n);
    }
    
    @Override
    public String toString() {
      return Intl.intl("Point+Normal");
    }
  }
  
}
