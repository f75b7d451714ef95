/*
 * Edits the geometry of one or more vents: an axis-aligned rectangle, a normal direction, a center
 * point that is either automatic or custom, and an optional circular radius. load() fills the
 * rectangle editor first, then reads the normal, center point and radius from the sources through
 * PropertyUtil and the AProp accessors; save() writes them back in the same order. The normal
 * combo box holds signed axis codes whose meaning depends on the plane chosen in the rectangle
 * editor, so a plane change swaps its items, and getNormal and getNormalIx convert between indices
 * and vectors using the current plane. The area label follows rectangle edits, and once load() has
 * registered the observer the automatic center point follows them too.
 */
package eltabex.gui.geom;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.Observable;
import java.util.Observer;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.geom.Vent;
import eltabex.domain.geom.Vent.VentGeom;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import melvotra.geometry.GeomConstants;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.gui.GridBagUtil;
import melvotra.gui.LinkStatus;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.units.UnitAABox;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.DoubleVR;
import melvotra.util.PropertyUtil;
import melvotra.util.PropertyUtil.AProp;
import melvotra.util.PropertyUtil.IProp;

public class VentGeomEditor extends guiPanel implements IGeomEditor<Vent.VentGeom> {

	private static final long serialVersionUID = 2939186383674263719L;

	public static final String FACE_NAME = Intl.intl("Face");
	/**
	 * Indices into each normal array: 0 is the automatic entry, 1 the negative and 2 the positive
	 * direction along the plane's axis.
	 */
	private static final int NORMALIX=0, NEGIX=1, POSIX=2;
	/**
	 * Item codes: 0 is automatic, and 1, 2, 3 with their signs are the X, Y and Z axes as
	 * NormalListCellRenderer labels them; the X, Y and Z arrays go with plane indices 0, 1 and 2.
	 */
	private final Integer[] d_aiXNormals={NORMALIX, -1, 1};
	private final Integer[] d_aiYNormals={NORMALIX, -2, 2};
	private final Integer[] d_aiZNormals={NORMALIX, -3, 3};

	private final guiComboBox<Integer> d_cbNormal;// items in this cb correspond the indices above
	private final AARectangleEditor d_rectEditor;

	private final ValueField<UnitDouble> d_radiusEditor;
	private final guiCheckBox d_enableCircular;
	// true while the loaded vents have differing radii and the checkbox has not been toggled
	private boolean d_radiusMixed;

	private enum CenterPointType {
		AUTO, 
		CUSTOM
	}
	private guiLabel d_areaLbl=new guiLabel(Intl.intl("Calculated Area:"));
	private guiComboBox<CenterPointType> d_cpType;
	private Point3DPanel d_cpPoint;
	private final UpdateCpStatusListener d_updateCpStatus;

	public VentGeomEditor(){
		super(new GridBagLayout());

		// Starts with the X list; the plane listener below swaps lists when the plane changes.
		d_cbNormal=new guiComboBox<Integer>(d_aiXNormals);
		d_cbNormal.setRenderer(new NormalListCellRenderer());

		d_rectEditor=new AARectangleEditor(true);

		// Keeps the normal list matched to the plane while keeping the sign: with index 2 (+X)
		// selected, switching to plane 2 loads the Z codes and reselects index 2, giving +Z.
		d_rectEditor.getPlaneCB().addItemListener(new ItemListener(){
			@Override
			public void itemStateChanged(ItemEvent evt) {
				// remember which normal was selected
				final int orientation=d_cbNormal.getSelectedIndex();
				final int plane=d_rectEditor.getPlaneCB().getSelectedIndex();
				// replace the items in the combo box with new items that correspond with the new plane
				if(plane==0)
					d_cbNormal.setItems(d_aiXNormals);
				else if(plane==1)
					d_cbNormal.setItems(d_aiYNormals);
				else
					d_cbNormal.setItems(d_aiZNormals);
				updateAreaLabel();
				// restore the previously selected normal
				d_cbNormal.setSelectedIndex(orientation);
			}
		});

		d_cpPoint=new Point3DPanel("", true);
		guiLabel cpLabel=new guiLabel(Intl.intl("Center Point:"));
		cpLabel.setToolTipText(Intl.intl("XYZ"));
		d_cpType=new guiComboBox<CenterPointType>(CenterPointType.AUTO, CenterPointType.CUSTOM);
		// Gives the two enum values localized labels; any other value, such as an empty selection,
		// keeps the default rendering.
		d_cpType.setRenderer(new DefaultListCellRenderer(){
			private static final long serialVersionUID = 3917711678910135993L;

			@Override
			public Component getListCellRendererComponent(
				final JList list, 
				final Object value,
				final int index, 
				final boolean isSelected, 
				final boolean cellHasFocus
			){
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

				if(value==CenterPointType.AUTO)
					setText(Intl.intl("Auto"));

				if(value==CenterPointType.CUSTOM)
					setText(Intl.intl("Custom"));
					
				return this;
			}

		});
		d_updateCpStatus=new UpdateCpStatusListener();

		d_radiusEditor=ValueFields.udFld(DoubleVR.above(0., true), SIUS.unit(0), UnitSystem.getSource(0));
		d_enableCircular=new guiCheckBox(Intl.intl("Circular Vent"));
		// Any toggle clears d_radiusMixed, so save() then writes the radius to every source even
		// if they were loaded with differing radii.
		d_enableCircular.addItemListener(new ItemListener(){
			@Override
			public void itemStateChanged(final ItemEvent e) {
				d_radiusMixed=false;
			}
		});
		final guiLabel normalLbl=new guiLabel(Intl.intl("Normal Direction:"));
		final guiLabel radiusLbl=new guiLabel(Intl.intl("Radius:"));
		// LinkStatus ties the radius label and field to the checkbox.
		LinkStatus.link(d_enableCircular, new Component[]{radiusLbl, d_radiusEditor});

		GridBagUtil.add(this, normalLbl,  0,0,1,1,0,0,6,12,0,0,0,GridBagConstraints.WEST);
		GridBagUtil.add(this, d_cbNormal, 1,0,1,1,0,0,6,0,0,0,0,GridBagConstraints.WEST);
		GridBagUtil.add(this, d_rectEditor,0,1,2,1,0,0,6,0,0,1,0,GridBagConstraints.WEST);
		GridBagUtil.add(this, d_areaLbl, 0,3,2,1,0,0,6,0,0,1,0,GridBagConstraints.EAST);

		GridBagUtil.add(this, cpLabel, 0,5,1,1,0,0,6,12,0,0,0,GridBagConstraints.WEST);
		GridBagUtil.add(this, d_cpType, 1,5,1,1,0,0,6,0,0,0,0,GridBagConstraints.WEST);
		GridBagUtil.add(this, d_cpPoint,  0,6,2,1,0,0,0,0,0,0,0,GridBagConstraints.WEST);

		GridBagUtil.add(this, d_enableCircular,0,7,2,1,0,0,6,0,0,0,0,GridBagConstraints.WEST);
		GridBagUtil.add(this, radiusLbl,    0,8,1,1,0,12,6,12,0,0,0,GridBagConstraints.WEST);
		GridBagUtil.add(this, d_radiusEditor,     1,8,1,1,0,0,6,0,0,0,0,GridBagConstraints.WEST);
		GridBagUtil.addGlue(this);

		// Any property change in the box geometry editor refreshes the area, so the label follows
		// edits to the rectangle bounds.
		d_rectEditor.getBoxGeomEditor().addPropertyChangeListeners(new PropertyChangeListener(){
			@Override
			public void propertyChange(final PropertyChangeEvent evt) {
				updateAreaLabel();
			}
		});
		updateAreaLabel();
	}

	@Override
	public String[] getFaceNames(){
		return new String[]{FACE_NAME};
	}

	@Override
	public int getNumFaces(){
		return 1;
	}

	@Override
	public int[] getFaceOrder(final IGeomNode geom){
		return null;
	}

	@Override
	public String getGeomName(){
		return Intl.intl("Vent Geometry");
	}

	@Override
	public guiPanel getPanel(){
		return this;
	}

	/**
	 * Takes the rectangle's area and formats it with %g in the unit of the area unit source; a 2
	 * by 3 rectangle in metres shows 6.00000 followed by the unit.
	 */
	private void updateAreaLabel(){
		// the label may not have been created yet.
		// This method can be called before everything is done initializing.
		if (d_areaLbl == null)
			return;
		final UnitDouble area=d_rectEditor.getArea();

		// unit source for areas
		final Unit areaUnit=UnitSystem.getSource(79).getUnit();
		d_areaLbl.setText(String.format(Intl.intl("Calculated Area: %g %s"), area.get(areaUnit), areaUnit));
	}

	@Override
	public boolean validateData(
		final Collection<? extends IPyroGeomSrc> srcs, 
		final boolean showWarn, 
		final boolean allowModify
	){
		// Only the rectangle is checked; a false result there is returned at once.
		if(!d_rectEditor.validateData(srcs, showWarn, allowModify))
			return false;

		// TODO: Normal is not validated (It should be nonZero, if not, set to zero)
		// TODO: CenterPoint should be valid if d_cpType==CenterPointType.CUSTOM,
		//	if not, then set d_cpType to Auto

		return true;
	}

	/**
	 * get maps a null normal to the zero vector so it matches the automatic entry; set builds a
	 * new VentGeom with the given normal, keeping center point, louver and radius, and replaces
	 * the source's geometry node.
	 */
	private final IProp normalProp=new AProp<IPyroGeomSrc, Vector3d>(IPyroGeomSrc.class) {
		@Override public Object get(final IPyroGeomSrc obj){
			final VentGeom vg=(VentGeom)obj.getGeom().getLocalGeom();
			return vg.normal==null ? GeomConstants.VEC3D_ZERO : vg.normal;
		}
		@Override public void set(final IPyroGeomSrc obj, final Vector3d prop){
			final VentGeom vg=(VentGeom)obj.getGeom().getLocalGeom();
			obj.setGeom(GeomNodeUtil.newNode(new VentGeom(vg, prop, vg.centerPoint, vg.louver, vg.radius)));
		}	
	};

	/**
	 * Works through Vent's own accessors; a null center point is what load() shows and save()
	 * writes as the automatic type.
	 */
	private final IProp originProp=new AProp<IPyroGeomSrc, UnitPoint3D>(IPyroGeomSrc.class) {
		@Override public Object get(final IPyroGeomSrc obj){
			final Vent v=(Vent)obj;
			return v.getCenterPoint();
		}
		@Override public void set(final IPyroGeomSrc obj, final UnitPoint3D prop){
			final Vent v=(Vent)obj;
			v.setCenterPoint(prop);
		}	
	};

	/**
	 * Exposes the default center point for reading; set ignores its input.
	 */
	private final IProp defOriginProp=new AProp<IPyroGeomSrc, UnitPoint3D>(IPyroGeomSrc.class) {

		@Override public Object get(final IPyroGeomSrc obj) {
			final Vent v=(Vent)obj;
			return v.getDefaultCenterPoint();
		}
		@Override public void set(final IPyroGeomSrc obj, final UnitPoint3D prop) {
			// do nothing
		}	
	};


	/**
	 * set does not use its prop argument: the new VentGeom takes the radius field's value while
	 * the circular checkbox is ticked, otherwise a null radius; get returns the stored radius,
	 * null when none is set.
	 */
	private final IProp radiusProp=new AProp<IPyroGeomSrc, UnitDouble>(IPyroGeomSrc.class) {
		@Override public void set(final IPyroGeomSrc obj, final UnitDouble prop){
			final VentGeom vg=(VentGeom)obj.getGeom().getLocalGeom();
			final VentGeom newvg=new VentGeom(vg, vg.normal, vg.centerPoint, 
					vg.louver,
					d_enableCircular.isSelected() ? (UnitDouble)d_radiusEditor.getValue() : null);
			obj.setGeom(GeomNodeUtil.newNode(newvg));
		}
		@Override public Object get(final IPyroGeomSrc obj){
			final VentGeom vg=(VentGeom)obj.getGeom().getLocalGeom();
			return vg.radius;
		}	
	};

	@Override
	public void load(final Collection<? extends IPyroGeomSrc> srcs){
		// getNormalIx reads the plane combo box, so the rectangle is loaded before the normal is
		// matched to it.
		d_rectEditor.load(srcs);

		// todo: support equal normals AND centerpoint for multiple selection
		Object normal=PropertyUtil.getProperty(normalProp, srcs);
		// Any result that is not a Vector3d is handled like null, leaving the normal combo box
		// empty.
		if(!(normal instanceof Vector3d))
			normal=null;

		// if the normal is undefined, select nothing in the combo box
		if(normal == null)
			d_cbNormal.setSelectedItem(null);
		else if(((Vector3d)normal).equals(GeomConstants.VEC3D_ZERO))
			d_cbNormal.setSelectedIndex(NORMALIX);
		else{
			final Vector3d normalVal=(Vector3d)normal;
			// For example, plane 1 with normal (0,-1,0) gives NEGIX, the -Y entry.
			d_cbNormal.setSelectedIndex(getNormalIx(normalVal));
		}

		// todo: this code can probably be moved to the PropertyUtil...
		Object origin=PropertyUtil.getProperty(originProp, srcs);
		// With one source the result is either null (automatic) or a point (custom).
		if(srcs.size()==1){
			if(origin==null){
				d_cpType.setSelectedItem(CenterPointType.AUTO);
				d_cpPoint.load(null);
			}
			else if(origin instanceof UnitPoint3D){
				d_cpType.setSelectedItem(CenterPointType.CUSTOM);
				d_cpPoint.load((UnitPoint3D)origin);
			}
			else assert(false);
		}
		else{
			// With several sources, a result that is neither null nor a point clears both the type
			// and the point.
			if(origin==null){
				d_cpType.setSelectedItem(CenterPointType.AUTO);
				d_cpPoint.load(null);
			}
			else if(origin instanceof UnitPoint3D){
				d_cpType.setSelectedItem(CenterPointType.CUSTOM);
				d_cpPoint.load((UnitPoint3D)origin);
			}
			else{
				// the selection of vent origins spans a mix of Auto and Custom, or nothing
				// is selected in the combo box and d_cpPoint shouldn't be edited.
				d_cpType.setSelectedItem(null);
				d_cpPoint.load(null);
			}
		}
		// Sets the point's editability, and fills it from the bounds when automatic, before the
		// listener is attached, so this initial update runs once, directly.
		updateCpStatus();
		d_cpType.removeItemListener(d_updateCpStatus);//shouldn't be necessary
		d_cpType.addItemListener(d_updateCpStatus);
		// The same listener also observes the rectangle editor, so bounds changes refresh an
		// automatic center point.
		d_rectEditor.getComm().addObserver(d_updateCpStatus);

		Object radius=PropertyUtil.getProperty(radiusProp, srcs);
		// A non-null value that is not a UnitDouble means the sources' radii differ; the flag
		// keeps save() from overwriting them.
		final boolean radiusMixed=radius!=null && !(radius instanceof UnitDouble);
		if(!(radius instanceof UnitDouble))
			radius=null;
		if(radius==null){
			// Without a radius the checkbox is cleared and the field shows zero in the
			// application's length unit.
			d_enableCircular.setSelected(false);
			d_radiusEditor.setValue(new UnitDouble(0, EltaBex.getApp().getUnitSystem().getLengthUnit()));
		}
		else{
			d_enableCircular.setSelected(true);
			d_radiusEditor.setValue((UnitDouble)radius);
		}
		// Assigned last because setSelected above can fire the checkbox listener, which would
		// reset the flag to false.
		d_radiusMixed=radiusMixed;
	}

	// only a custom center point is editable; an automatic one follows the vent's bounds
	private void updateCpStatus(){
		d_cpPoint.setEditable(d_cpType.getSelectedItem()==CenterPointType.CUSTOM);

		// Recomputed only when the rectangle passes validateData(false,false); the point becomes
		// the box center, so a box from (0,0,0) to (2,4,0) gives (1,2,0).
		if(d_cpType.getSelectedItem()==CenterPointType.AUTO && d_rectEditor.validateData(false,false)){
			final UnitAABox ventBounds=d_rectEditor.getBoundingBox();
			if(ventBounds != null)
				d_cpPoint.load(ventBounds.getCenter());
		}
	}

	/**
	 * One instance serves as ItemListener on the type combo and as Observer of the rectangle
	 * editor, so either event re-runs updateCpStatus.
	 */
	private class UpdateCpStatusListener implements ItemListener, Observer {

		@Override
		public void itemStateChanged(final ItemEvent e){
			updateCpStatus();
		}

		@Override
		public void update(final Observable o, final Object arg) {
			updateCpStatus();
		}
	};

	/**
	 * Only the component along the plane's axis counts: positive gives POSIX, zero or negative
	 * NEGIX; with no plane selected it returns -1, which load() passes on to setSelectedIndex.
	 */
	private int getNormalIx(final Vector3d vec){
		switch(d_rectEditor.getPlaneCB().getSelectedIndex()){
			case 0:
				return vec.x>0 ? POSIX : NEGIX;
			case 1:
				return vec.y>0 ? POSIX : NEGIX;
			case 2:
				return vec.z>0 ? POSIX : NEGIX;
		}
		return -1;// no plane selected
	}

	/**
	 * Inverse of getNormalIx: NORMALIX maps to the zero vector whatever the plane, the other
	 * indices to the signed unit vector of the plane's axis, and null when no plane is selected.
	 */
	private Vector3d getNormal(final int normalIx){
		if(normalIx==NORMALIX)
			return GeomConstants.VEC3D_ZERO;

		switch(d_rectEditor.getPlaneCB().getSelectedIndex()){
			case 0:
				return normalIx==POSIX ? GeomConstants.VEC3D_XPOS : GeomConstants.VEC3D_XNEG;
			case 1:
				return normalIx==POSIX ? GeomConstants.VEC3D_YPOS : GeomConstants.VEC3D_YNEG;
			case 2:
				return normalIx==POSIX ? GeomConstants.VEC3D_ZPOS : GeomConstants.VEC3D_ZNEG;
		}
		return null;
	}

	@Override
	public void save(final Collection<? extends IPyroGeomSrc> srcs) {
		d_rectEditor.save(srcs);

		// A negative index means no normal is selected, as after loading differing normals, so the
		// sources keep their own.
		final int normalIx=d_cbNormal.getSelectedIndex();
		if(normalIx>=0){
			Vector3d normal=getNormal(normalIx);
			if(normal != null){
				// The automatic entry is stored as a null normal, which normalProp.get reads back
				// as zero.
				if(normal.equals(GeomConstants.VEC3D_ZERO))
					normal=null;
				PropertyUtil.setProperty(normalProp, normal, srcs);
			}
		}

		// A null type, set when center points of mixed kinds were loaded, leaves every source's
		// center point untouched.
		if(d_cpType.getSelectedItem() != null){
		
			if (d_cpType.getSelectedItem() == CenterPointType.AUTO)
				PropertyUtil.setProperty(originProp, null, srcs);
			else if (d_cpType.getSelectedItem() == CenterPointType.CUSTOM){
				// If d_cpPoint yields no point the sources keep their current center points.
				final UnitPoint3D cp = d_cpPoint.save();
				if (cp != null)
					PropertyUtil.setProperty(originProp, cp, srcs);
			}
		}
			
		final UnitDouble radius=d_radiusEditor.getValue();
		// The radius is passed unless differing radii were loaded and left untouched, and
		// radiusProp stores it only while the circular checkbox is ticked.
		if(!d_radiusMixed)
			PropertyUtil.setProperty(radiusProp, radius, srcs);

	}

	/**
	 * Shows each signed code as its axis label and NORMALIX as the automatic choice; a null value
	 * renders blank.
	 */
	private class NormalListCellRenderer extends DefaultListCellRenderer {

		private static final long serialVersionUID = 7676892310073633448L;

		@Override
		public Component getListCellRendererComponent(
			final JList list, 
			final Object value,
			final int index, 
			final boolean isSelected, 
			final boolean cellHasFocus
		){
			final JLabel label=(JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			if(value == null){
				label.setText("");
				return label;
			}
			switch((Integer)value) {
			case -3:// -Z
				label.setText("-Z");
				break;
			case -2:
				label.setText("-Y");
				break;
			case -1:
				label.setText("-X");
				break;
			case NORMALIX:
				label.setText(Intl.intl("Automatic (Recommended)"));
				break;
			case 1:
				label.setText("+X");
				break;
			case 2:
				label.setText("+Y");
				break;
			case 3:
				label.setText("+Z");
				break;
			}
			return label;
		}

	}
}
