package eltabex.gui.boundcond;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collection;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.boundcond.mat.MaterialManager;
import eltabex.domain.boundcond.surf.Backing;
import eltabex.domain.boundcond.surf.IGeometry;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.LeakSurfDesc;
import eltabex.domain.boundcond.surf.SurfComposition;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.domain.boundcond.surf.ZonePath;
import eltabex.domain.variant.Variant;
import eltabex.domain.zones.Leak;
import eltabex.domain.zones.LeakUtil;
import eltabex.domain.zones.Zone;
import eltabex.domain.zones.ZoneMgr;
import eltabex.gui.VariantEditor;
import eltabex.gui.comboboxes.ZoneComboBox;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.Application;
import melvotra.gui.GridBagHelper;
import melvotra.gui.GridBagUtil;
import melvotra.gui.IEditor;
import melvotra.gui.LinkStatus;
import melvotra.gui.TitleSeparator;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiSeparator;
import melvotra.gui.table.guiDefaultTableModel;
import melvotra.gui.table.guiTable;
import melvotra.gui.table.guiTableEditor;
import melvotra.units.UnitDouble;
import melvotra.util.DoubleVR;

public class SurfacePanel extends guiPanel implements IEditor<Surface> {
	
	/**
	 * The unit system is captured once, when the panel is built. Column titles and the backing
	 * editor use it, while the thickness editor reads the app's unit system again when the table
	 * is built.
	 */
	private UnitSystem d_currentUS = ((EltaBex) Application.getApp()).getUnitSystem();
	
	private final SurfaceManager d_surfMgr;
	private final MaterialManager d_matMgr;
	
	public static final String LAYERS = Intl.intl("Material Layers");

	private class GeomPanel extends guiPanel {

		private static final long serialVersionUID = -4216547888912977493L;
		
		
		private class CartesianOptionPanel extends guiPanel {

			private static final long serialVersionUID = -2887564389888201359L;

			private ValueField<UnitDouble> d_length    = ValueFields.udFld(UnitSystem.getSource(0));
			private ValueField<UnitDouble> d_width     = ValueFields.udFld(UnitSystem.getSource(0));
			private ValueField<UnitDouble> d_thickness = ValueFields.udFld(UnitSystem.getSource(0));
			
			
			public CartesianOptionPanel() {

				super(new GridBagLayout());

				GridBagHelper gbh = new GridBagHelper(this, false);
				gbh.addRow(new guiLabel(Intl.intl("Length:")),            d_length);
				gbh.addRow(new guiLabel(Intl.intl("Width:")),             d_width);
				gbh.addRow(new guiLabel(Intl.intl("Half-Thickness:")), d_thickness);
				gbh.finalizeRows();
			}
			
			public IGeometry getGeometry() {
				
				return new IGeometry.Cartesian(
						 d_length.getValue(),
						  d_width.getValue(), 
						d_thickness.getValue()
									);
			}
			
			public void loadGeometry(IGeometry.Cartesian geom) {
				
				d_length.setValue(geom.length);				
				 d_width.setValue(geom.width);
			   d_thickness.setValue(geom.thickness);
			}
		}
		
		
		private class SphereOptionPanel extends guiPanel {
		
			private static final long serialVersionUID = 6001552169751128600L;
			
			private ValueField<UnitDouble> d_radius = ValueFields.udFld(UnitSystem.getSource(0));
			
			public SphereOptionPanel() {
				
				super(new GridBagLayout());
				
				GridBagHelper gbh = new GridBagHelper(this, false);
				gbh.addRow(new guiLabel(Intl.intl("Radius:")), d_radius);
				gbh.finalizeRows();
			}
		
			public IGeometry getGeometry() {
				
				return new IGeometry.Spherical(null, d_radius.getValue());
			}
			
			public void loadGeometry(IGeometry.Spherical geom) {
				
				d_radius.setValue(geom.radius);
			}
		}
		
		
		private class CylinderOptionPanel extends guiPanel {

			private static final long serialVersionUID = 80517855847721380L;

			private ValueField<UnitDouble> d_radius = ValueFields.udFld(UnitSystem.getSource(0));
			private ValueField<UnitDouble> d_length = ValueFields.udFld(UnitSystem.getSource(0));
			
			private guiCheckBox d_lengthCB = 
				new guiCheckBox(Intl.intl("Length:"));

			public CylinderOptionPanel() {
			
				super(new GridBagLayout());
				
				// While the box is unticked, the length field is disabled.
				LinkStatus.link(d_lengthCB, new Component[] { d_length });
	
				GridBagHelper gbh = new GridBagHelper(this, false);
				gbh.addRow(new guiLabel(Intl.intl("Radius:")), d_radius);
				gbh.addRow(                           d_lengthCB, d_length);
				gbh.finalizeRows();
			}
			
			public IGeometry getGeometry() {
				
				// The length is stored only when its checkbox is ticked. Otherwise Variant.DEFAULT
				// is saved and the typed length is ignored.
				return new IGeometry.Cylindrical(null, d_radius.getValue(), getLength());
			}
			
			private Variant getLength() {
				
				return d_lengthCB.isSelected() ? Variant.constant(d_length.getValue()) : Variant.DEFAULT;
			}
			
			public void loadGeometry(IGeometry.Cylindrical geom) {
				
				d_radius.setValue(geom.radius);
				
				// A default length clears the checkbox but keeps the field's old value. The field
				// is disabled through LinkStatus, so that value is not saved.
				if (geom.lengthVar.isDefault())
					d_lengthCB.setSelected(false);
				else {
					
					d_lengthCB.setSelected(true);
					d_length.setValue(geom.lengthVar.val);
				}
			}
		}
		
		
		protected final guiComboBox  d_geomCombo;
		protected final CardLayout   d_cards;
		protected final guiPanel     d_cardPanel;

		protected final guiPanel     d_defaultCard;
		
		protected final guiPanel     d_cartesianCard;				
		protected final guiPanel     d_sphereCard;
		protected final guiPanel     d_cylinderCard;
		
		
		public GeomPanel() {
			
			setLayout(new GridBagLayout());
			
			d_geomCombo = 
				new guiComboBox<String>(
					IGeometry.DEFAULT.getName(),
				 	IGeometry.CARTESIAN.getName(),
				 	IGeometry.SPHERICAL.getName(),
				 	IGeometry.CYLINDRICAL.getName()
				 );
			
			d_defaultCard   = new guiPanel();			
			d_cartesianCard = new CartesianOptionPanel();
		    d_sphereCard    = new SphereOptionPanel();
			d_cylinderCard  = new CylinderOptionPanel();

			d_cards = new CardLayout();
			d_cardPanel = new guiPanel(d_cards);

			d_geomCombo.addItemListener(
					new ItemListener() {
						
						 public void itemStateChanged(ItemEvent e) {

							 // The card names are the same strings as the combo items, so the
							 // selected item picks its card directly. Renaming one side without
							 // the other leaves the card panel unchanged.
							 d_cards.show(d_cardPanel, (String) d_geomCombo.getSelectedItem());
						 }
					}
				);
			
			// These card keys must match the strings in d_geomCombo and the comparisons in
			// saveData and forceLoad.
			d_cardPanel.add(d_defaultCard,   IGeometry.DEFAULT.getName());			 
			d_cardPanel.add(d_cartesianCard, IGeometry.CARTESIAN.getName());
			d_cardPanel.add(d_sphereCard,    IGeometry.SPHERICAL.getName());
			d_cardPanel.add(d_cylinderCard,  IGeometry.CYLINDRICAL.getName());
			
			GridBagHelper gbh = new GridBagHelper(this, true);
			gbh.addRow(new guiLabel(Intl.intl("Geometry:")), d_geomCombo);
			gbh.addFilledRow(new guiSeparator());
						
			GridBagUtil.add(this, d_cardPanel, 0, 2, 2, 3,
					12, 30, 6, 12, 0,
					0., 0.,
					17
					);
			GridBagUtil.addGlue(this);
		}
	
		public void loadData(IGeometry geom) {
			
			IGeometry defGeom = IGeometry.DEFAULT;
			
			// reset the panels to the defaults before loading the given geometry
			forceLoad(defGeom);
			
			// A null geometry leaves the panel on the default card, the same as IGeometry.DEFAULT.
			if (geom == null)
				return;

			forceLoad(geom);
		}
		
		private void forceLoad(IGeometry geom) {
			
			// Cylindrical is tested before Spherical. Both take a null first argument and a radius
			// here, so if one of them extends the other, this order makes the more specific card
			// win.
			if (geom instanceof IGeometry.Cartesian) {
				
				d_geomCombo.setSelectedItem(IGeometry.CARTESIAN.getName());
				((CartesianOptionPanel) d_cartesianCard).loadGeometry((IGeometry.Cartesian) geom);
			}
			
			else if (geom instanceof IGeometry.Cylindrical) {
				
				d_geomCombo.setSelectedItem(IGeometry.CYLINDRICAL.getName());
				((CylinderOptionPanel) d_cylinderCard).loadGeometry((IGeometry.Cylindrical) geom);	
			}
				
			else if (geom instanceof IGeometry.Spherical) {
				
				d_geomCombo.setSelectedItem(IGeometry.SPHERICAL.getName());
				((SphereOptionPanel) d_sphereCard).loadGeometry((IGeometry.Spherical) geom);	
			}	
			
			else
				d_geomCombo.setSelectedItem(IGeometry.DEFAULT.getName());
		}
		
		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) {
			
			if (!super.validateData(showWarn, allowModify))
				return false;
					
			return true;
		}
		
		public IGeometry saveData() {
		
			// The geometry comes from the selected card only. Values typed into other cards are
			// dropped when the surface is saved.
			if (d_geomCombo.getSelectedItem().equals(IGeometry.CARTESIAN.getName()))
				return ((CartesianOptionPanel) d_cartesianCard).getGeometry();

			else if (d_geomCombo.getSelectedItem().equals(IGeometry.CYLINDRICAL.getName()))
				return ((CylinderOptionPanel) d_cylinderCard).getGeometry();
				
			else if (d_geomCombo.getSelectedItem().equals(IGeometry.SPHERICAL.getName()))
				return ((SphereOptionPanel) d_sphereCard).getGeometry();
			
			else
				return IGeometry.DEFAULT;
		}
	}
	
	private static class LeakPanel extends guiPanel {
	
	    private static final long serialVersionUID = -4136467863673605251L;
		
		private final ZonePathPanel d_leakPath;
		
		public LeakPanel() {
			
			super(new GridBagLayout());
			
			d_leakPath = new ZonePathPanel(Intl.intl("Leak Path:"), false);
			
			GridBagUtil.add(this, d_leakPath, 0, 0, 1, 1, 
					12, 12, 6, 12, 0, 
					0., 0.,
					17
					);
			
			GridBagUtil.addGlue(this);
		}
		
		public void loadData(LeakSurfDesc desc) {
			
			// A null description clears the zone selections. Because this panel uses a plain
			// label, a save afterwards still returns a path.
			if  (desc == null) {
				
				d_leakPath.loadData(null);
				return;
			}
			d_leakPath.loadData(desc.d_leak);
		}
		
		public LeakSurfDesc save() {
			
			return new LeakSurfDesc(d_leakPath.saveData());
		}
		
		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) {
			
			if(!super.validateData(showWarn, allowModify))
				return false;
			
			// The zone-difference check runs in super.validateData. This adds the check that a
			// leakage area exists between the zones.
			if(!d_leakPath.validateLeakage(showWarn, allowModify))
				return false;
			
			return true;
		}
	}
	
	private static class ZonePathPanel extends guiPanel {

		private static final long serialVersionUID = 8086116205197119986L;

		private final ZoneComboBox  d_zone1;
		private final ZoneComboBox  d_zone2;
		
		private final Component d_label;
		
		public ZonePathPanel(String label, boolean disableable) {
			
			super(new GridBagLayout());
			
			ZoneMgr zones = EltaBex.getApp().getMediator().getZoneMgr();
			
			d_zone1 = new ZoneComboBox(zones);
			d_zone2 = new ZoneComboBox(zones);
			
			// A disableable path uses a checkbox, and an unticked box means there is no path
			// (saveData returns null). A plain label means the path is always present.
			d_label = disableable ? new guiCheckBox(label) : new guiLabel(label);
			
			guiLabel connectorLbl = new guiLabel("<->");
				
			if (disableable)
				LinkStatus.link((guiCheckBox) d_label, new Component[] { d_zone1, d_zone2, connectorLbl });
					
			GridBagUtil.add(this, d_label, 0, 0, 1, 1, 
					0, 0, 0, 0, 0, 
					0., 0.,
					17
					);
			
			GridBagUtil.add(this, d_zone1, 1, 0, 1, 1, 
					0, 6, 0, 0, 0, 
					0., 0.,
					17
					);

			GridBagUtil.add(this, connectorLbl, 2, 0, 1, 1, 
					0, 6, 0, 0, 0, 
					0., 0.,
					17
					);
			
			GridBagUtil.add(this, d_zone2, 3, 0, 1, 1, 
					0, 6, 0, 0, 0, 
					0., 0.,
					17
					);
		}
		
		public void loadData(ZonePath path) {
			
			// The checkbox is ticked only when a path is given, so loading null turns the leak off
			// again.
			if (d_label instanceof guiCheckBox)
				((guiCheckBox) d_label).setSelected(path != null);
			
			if (path == null) {
				
				// Index -1 clears both selections, so a later save gives a ZonePath with two null
				// zones unless the user picks both.
				d_zone1.setSelectedIndex(-1);
				d_zone2.setSelectedIndex(-1);
				return;
			}

			// Only the first two zones are read. The path is treated as exactly one pair.
			Zone[]  zones = path.getZones();
			d_zone1.setSelectedItem(zones[0]);
			d_zone2.setSelectedItem(zones[1]);
		}
		
		public ZonePath saveData() {
			
			// An unticked checkbox saves as null, and callers take null to mean there is no leak
			// path.
			if ((d_label instanceof guiCheckBox) && !((guiCheckBox) d_label).isSelected())
				return null;

			return new ZonePath(
					  (Zone) d_zone1.getSelectedItem(),
					  (Zone) d_zone2.getSelectedItem()
					);
		}
		
		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) {

			if (!super.validateData(showWarn, allowModify))
				return false;
			
			// no need to validate if there isn't a leak
			if (!isEnabled() || ((d_label instanceof guiCheckBox) && !((guiCheckBox) d_label).isSelected()))
				return true;
			
			Zone  zone1 = (Zone) d_zone1.getSelectedItem();
			Zone  zone2 = (Zone) d_zone2.getSelectedItem();
			
			//
			// Ensure zone1 != zone2
			//
			if (zone1 != null && zone2 != null && zone1 == zone2) {
				
				if (showWarn)
					JOptionPane.showMessageDialog(
						EltaBex.getApp().getActiveFrame(), 
						Intl.intl("The selected zones must be different."),
						Intl.intl("Invalid Zones"), 
						JOptionPane.ERROR_MESSAGE
					);
				return false;
			}

			return true;
		}
		
		public boolean validateLeakage(boolean showWarn, boolean allowModify) {

			// This checks the value that would be saved, so an unticked path (null) passes without
			// a prompt.
			ZonePath path = saveData();
						
			if (path == null)
				return true;
				
			Zone[] zones = path.getZones();
			Zone zone1 = zones[0];
			Zone zone2 = zones[1];
			
			if (zone1 != null && zone2 != null) {

				//
				// Ensure leakage has been defined between Zone1 and Zone2
				//
				if (showWarn) {

					Leak leak = LeakUtil.getLeak(
							EltaBex.getApp().getMediator(),
							zone1,
							zone2
					);

					if (leak == null) {

						int sel = JOptionPane.showConfirmDialog(
								EltaBex.getApp().getActiveFrame(), 
								String.format(
										Intl.intl("No leakage area has been specified between zones %1$s and %2$s.\n"+
												"Would you still like to save this leakage path?"),
										zone1.getName(), 
										zone2.getName()),
								Intl.intl("Warning"),
								JOptionPane.YES_NO_OPTION,
								JOptionPane.WARNING_MESSAGE
						);
						// Closing the dialog or answering No both fail validation. Only an
						// explicit Yes keeps the path.
						if(sel != JOptionPane.YES_OPTION)
							return false;
					}
				}
			}

			return true;
		}
	}
	
	private class LayersPropPanel extends guiPanel {

		private static final long serialVersionUID = 1720376837829116774L;
		
		private final ZonePathPanel d_leakPath;

		private final VariantEditor d_innerTempVariantEditor;
		private final BackingEditor d_backingCombo;
		
		public LayersPropPanel() {

			d_leakPath = new ZonePathPanel(Intl.intl("Enable Leakage"), true);
			d_innerTempVariantEditor = new VariantEditor(
					                     Intl.intl("Initial Internal Temperature"), 
					                     Intl.intl("Initial Internal Temperature"), 
					                     SurfComposition.TEMP_RAMP_INTERNAL, 
					                     false
			);
			d_backingCombo  = new BackingEditor(d_currentUS);

			GridBagHelper gb = new GridBagHelper(this, true);
			gb.addRow(d_leakPath, GridBagHelper.REMAINING);		
			gb.addFilledRow(new TitleSeparator(Intl.intl("Temperature")));
			gb.addIdentRow(d_innerTempVariantEditor.getLabel(), d_innerTempVariantEditor.getCombo(), 1.0,
					       d_innerTempVariantEditor.getEditor(), 1.0);
			// The air temperature and back ramp rows below are indented under Backing and belong
			// to d_backingCombo.
			gb.addIdentRow(Intl.intl("Backing")+":", d_backingCombo, 1.0);
			gb.indent();
			gb.addIdentRow(d_backingCombo.d_airTempLab, d_backingCombo.d_airTempFld, 1.0);		
			gb.addIdentRow(d_backingCombo.d_backTempRampEditor.getLabel(), d_backingCombo.d_backTempRampEditor.getCombo(), 1.0,
					       d_backingCombo.d_backTempRampEditor.getEditor(), 1.0);
			gb.unindent();		
			gb.finalizeRows();
		}

		public void loadData(LayeredSurfDesc sd) {
			
			// All three fields are first reset from a fresh LayeredSurfDesc, so loading null gives
			// the defaults and not the previous surface's values.
			LayeredSurfDesc defDesc = new LayeredSurfDesc();
			SurfComposition defComp = defDesc.d_surfComp;
			
			d_backingCombo.setBacking(defComp.d_backing);
			d_leakPath.loadData(defDesc.d_leakPath);
			d_innerTempVariantEditor.init(defComp.d_innerTempVariant);
			
			if (sd == null)
				return;
			
			d_backingCombo.setBacking(sd.d_surfComp.d_backing);
			d_leakPath.loadData(sd.d_leakPath);
			d_innerTempVariantEditor.init(sd.d_surfComp.d_innerTempVariant);
		}
		
		public ZonePath leakPath() {
			
			return d_leakPath.saveData();
		}
		
		public Variant tempRampInternal() {
			
			return d_innerTempVariantEditor.getValue();
		}
		
		public Backing backing() {
			
			return d_backingCombo.getBacking();
		}
		
		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) {

			if (!super.validateData(showWarn, allowModify))
				return false;
			
			if (!d_innerTempVariantEditor.validateData(showWarn, allowModify))
				return false;
			
			// The leakage prompt comes last, so a user is asked about leakage only after the
			// temperature input is valid.
			if(!d_leakPath.validateLeakage(showWarn, allowModify))
				return false;
			
			return true;
		}
		
	}
	
	private class LayersPanel extends guiPanel {

		private static final long serialVersionUID = -888896091136552195L;

		private class SurfLayersTable extends guiDefaultTableModel {
			private static final long serialVersionUID = -8986329050233327583L;

			  @Override
		      public String getColumnName(int col) {
				  switch (col) {
				  // The column title shows the current unit system's length unit, the same unit
				  // the column's editor uses.
				  case 0: return String.format(Intl.intl("Thickness (%s)"), d_currentUS.getLengthUnit().toString());
				  case 1: return Intl.intl("Material Composition");
				  case 2: return Intl.intl("Edit");
				  default: return null; 
				  }
		      }

			@SuppressWarnings("unchecked")
		      public Class getColumnClass(int c) {
				  switch (c) {
				  case 0: return UnitDouble.class;
				  case 1: return Collection.class;
				  case 2: return String.class;
				  // Columns are only 0 to 2. Any other index trips the assert when assertions are
				  // on, and null is returned otherwise.
				  default: assert(false);
				  }
		          return null;
		      }

		      public int getColumnCount() { return 3; }
		}

		private final guiTable d_table;
		private final guiCheckBox d_layerDivideCB;
		private final ValueField<Double> d_layerDivideFld;
		/**
		 * This caps the number of material layers the table accepts.
		 */
		private final int d_rowLimit = 20;
		private final guiLabel d_messageLabel;

		private class SurfCompCollectionRenderer extends DefaultTableCellRenderer {
			
			private static final long serialVersionUID = 4314216411336090376L;

			public SurfCompCollectionRenderer() {
				
				setHorizontalAlignment(SwingConstants.RIGHT);				
			}
			
			@SuppressWarnings("unchecked")
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
					  										boolean hasFocus, int row, int column) {
				
				// The super call sets colours and selection state. The text is then replaced with
				// a summary of the component collection.
				Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				
				Collection<SurfComposition.SurfLayer.SurfComponent> list = (Collection) value;
				setText(renderSCCollection(table, row, column, list));
				
				return comp;
			}
		}

		private class EditCompRenderer extends DefaultTableCellRenderer {
			private static final long serialVersionUID = 863885343655302852L;
			private final JButton d_button = new JButton(Intl.intl("Edit")+"...");

			public EditCompRenderer() {
			}

			@Override
			public Component getTableCellRendererComponent(
				JTable table,
				Object value,
				boolean isSelected,
				boolean hasFocus,
				int row,
				int column) {
				Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				d_button.setBackground(comp.getBackground());
				// The shared button is returned in place of the label, taking on the label's
				// background so selected rows still look highlighted.
				return d_button;
			}
		}

		public LayersPanel() {

			setLayout(new GridBagLayout());
			
			// Divide
			d_layerDivideCB = new guiCheckBox(Intl.intl("Layer Divide")+":");
			// The layer divide must be above zero. The field is enabled only while its checkbox is
			// ticked.
			d_layerDivideFld = ValueFields.doubleFld(DoubleVR.above(0.,true));
			
			LinkStatus.link(d_layerDivideCB, new Component[] { d_layerDivideFld });
			
			// message
			d_messageLabel = new guiLabel("");
			d_messageLabel.setForeground(Color.red);
			
			// With no materials defined, the table starts with no rows and is disabled, because a
			// layer would have nothing to be made of.
			if (d_matMgr.flatten().isEmpty()) {
				d_table = new guiTable(new SurfLayersTable(), 0);
				d_table.setEnabled(false);
			} else {
				// When materials exist, the table starts with 24 rows. Rows beyond d_rowLimit are
				// capped by setRowLimit.
				d_table = new guiTable(new SurfLayersTable(), 24);
			}
			
			Unit lu = EltaBex.getApp().getUnitSystem().getLengthUnit();
			d_table.setRowLimit(d_rowLimit);
			d_table.getColumnModel().getColumn(0).setCellEditor(
					new guiTable.UnitDoubleEditor(lu)
			);
			d_table.getColumnModel().getColumn(1).setCellEditor(
					new SurfCompCollectionEditor(d_surfMgr, d_matMgr)
			);
			d_table.getColumnModel().getColumn(1).setCellRenderer(
					new SurfCompCollectionRenderer()
			);
			// Copy and paste on column 1 goes through a clipboard that handles whole component
			// collections, not text.
			d_table.setClipboard(1, new SurfCompCollectionClipboard());
			d_table.getColumnModel().getColumn(2).setCellEditor(
					new EditCompEditor()
			);
			d_table.getColumnModel().getColumn(2).setCellRenderer(
					new EditCompRenderer()
			);
			
			// These widths are only starting points before autoSizeColumns runs. The viewport
			// height of 10 is a minimum, and the vertical weight on the editor lets it grow.
			d_table.getColumnModel().getColumn(0).setPreferredWidth(40);
			d_table.getColumnModel().getColumn(1).setPreferredWidth(150);
			d_table.getColumnModel().getColumn(2).setPreferredWidth(40);
			
			int width = d_table.autoSizeColumns(10);
			d_table.setPreferredScrollableViewportSize(new Dimension(width, 10));
			guiTableEditor editor = new guiTableEditor(d_table, 30);

			int row = 0;
			GridBagUtil.add(this, d_layerDivideCB,  0, row, 1, 1, 12, 12, 6, 6, 0,
					0., 0., 17);
			GridBagUtil.add(this, d_layerDivideFld, 1, row++, 1, 1, 12, 0, 6, 12, 0,
					0., 0., 17);
			GridBagUtil.add(this, new TitleSeparator(LAYERS), 0, row++, 2, 1,
					0, 12, 6, 12, 2,
					1., 0., 17);
			GridBagUtil.add(this, editor, 0, row++, 2, 1, 0, 30, 6, 12, 1,
					1., 1., 17);
			GridBagUtil.add(this, d_messageLabel, 0, row++, 1, 1, 0, 12, 12, 12, 0,
					0., 0., 17);
		}

	}

	
}
