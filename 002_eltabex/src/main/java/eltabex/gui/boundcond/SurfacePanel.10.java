package eltabex.gui.boundcond;
import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.IPyroObject;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.mat.MaterialManager;
import eltabex.domain.boundcond.surf.Backing;
import eltabex.domain.boundcond.surf.SurfComposition;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.gui.TimeFunctionEditor;
import eltabex.gui.actions.Actions;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.Application;
import melvotra.gui.IEditor;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.table.DefaultTableClipboard;
import melvotra.gui.table.ResizableTableModel;
import melvotra.gui.table.guiDefaultTableModel;
import melvotra.gui.table.guiTable;
import melvotra.units.UnitDouble;
import melvotra.util.CSVLineParser;
import melvotra.util.Global;
import melvotra.util.IFilteredCollection;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.theUtil;

public class SurfacePanel extends guiPanel implements IEditor<Surface> {

	private final JTabbedPane d_tabs;

	private final SpecInjPanel d_specInjPanel;
	private final PartInjPanel d_partInjPanel;
	private final LayersPanel d_layersPanel;

	private UnitSystem d_currentUS = ((EltaBex)Application.getApp()).getUnitSystem();

	private final MaterialManager d_matMgr;

	private guiPanel getEmptyPanel() {
		guiPanel panel = new guiPanel();
		return panel;
	}

	private class LayersPanel extends guiPanel {

		//GUI fields.
		private final guiTable d_table;
		private final guiCheckBox d_layerDivideCB;
		private final ValueField<Double> d_layerDivideFld;
		private final guiLabel d_messageLabel;

		//Table model.
		private class SurfLayersTable extends guiDefaultTableModel {

			private static final long serialVersionUID = -8986329050233327583L;

			@Override
			public String getColumnName(int col) {

				switch (col) {
				case 0:
					return String.format(Intl.intl("Thickness (%s)"), d_currentUS.getLengthUnit().toString());
				case 1:
					return Intl.intl("Material Composition");
				case 2:
					return Intl.intl("Edit");
				default:
					return null;
				}
			}

			@Override
			public Class getColumnClass(int c) {

				switch (c) {
				case 0:
					return UnitDouble.class;
				case 1:
					return Collection.class;
				case 2:
					return String.class;
				default:
					assert false;
					return null;
				}
			}

			@Override
			public int getColumnCount() {
				return 3;
			}

		}

		public LayersPanel(SurfaceManager surfMgr, MaterialManager matMgr) {

			//Table itself.
			d_table = guiTable.newDefaultColumnWidthInstance(new SurfLayersTable());
			d_table.setClipboard(new SurfCompCollectionClipboard());
			SurfCompCollectionRenderer spRend = new SurfCompCollectionRenderer();
			spRend.setVerticalAlignment(SwingConstants.TOP);
			d_table.getColumnModel().getColumn(1).setCellRenderer(spRend);
			d_table.getColumnModel().getColumn(1).setCellEditor(new SurfCompCollectionEditor(surfMgr, matMgr));
			d_table.getColumnModel().getColumn(1).setPreferredWidth(400);
			d_table.getColumnModel().getColumn(2).setCellRenderer(new EditCompRenderer());
			d_table.getColumnModel().getColumn(2).setCellEditor(new EditCompEditor());
			add(new JScrollPane(d_table));

			//Layer divide.
			d_layerDivideCB = new guiCheckBox(Intl.intl("Layer Divide"), false);
			d_layerDivideFld = ValueFields.dblFld(ValueFields.RECALC, 1, ValueFields.NONNEG, 5);
			add(d_layerDivideCB);
			add(d_layerDivideFld);

			//Blue message text.
			d_messageLabel = new guiLabel();
			d_messageLabel.setForeground(Color.blue);
			add(d_messageLabel);
		}

		/**@param sc     May be <tt>null</tt>.
		 */
		public void loadData(SurfComposition sc) {
			//Clear table and fields in preparation for loading.
			d_table.selectAll();
			d_table.removeSelectedRows();
			d_table.clearSelection();

			d_layerDivideCB.setSelected(false);

			if(sc == null)
				return;

			d_layerDivideCB.setSelected(sc.d_layerDivide != null);
			if(sc.d_layerDivide != null)
				d_layerDivideFld.setValue(sc.d_layerDivide);

			List<SurfComposition.SurfLayer> layerList = sc.d_layers;

			ResizableTableModel mod = ((ResizableTableModel)d_table.getModel());
			for (int i = 0; i < layerList.size(); i++) {
				Object[] row = new Object[3];
				row[0] = layerList.get(i).d_thickness;
				row[1] = new ArrayList<>(layerList.get(i).getComponents());
				row[2] = null;
				mod.insertRow(i, row);
			}

			// The hint is based on the whole model's material list, not the passed composition.
			if(EltaBex.getApp().getMediator().getMaterialMgr().flatten().isEmpty()) {
				d_messageLabel.setText(Intl.intl("No materials currently exist in the model."));
			} else {
				d_messageLabel.setText("");
			}
		}

		public Pair<List<SurfComposition.SurfLayer>, Double> saveData() {

			//Layers.
			ArrayList<SurfComposition.SurfLayer> layerList = new ArrayList<>(d_table.getRowCount());
			for(int i = 0; i < d_table.getRowCount(); i++) {
				// Rows missing either a thickness or a composition are skipped, so the saved list
				// can be shorter than the table's row count.
				if(d_table.getValueAt(i, 0) == null || d_table.getValueAt(i, 1) == null) {
					continue;
				}
				layerList.add(new SurfComposition.SurfLayer((UnitDouble)d_table.getValueAt(i, 0), (Collection)d_table.getValueAt(i, 1)));
			}

			// Layer Divide is kept only when its box is ticked and its value does not exceed the
			// number of saved layers; otherwise null is returned, so an out-of-range value is
			// silently dropped here even though validateData reports it.
			Double layerDivide = d_layerDivideCB.isSelected() && d_layerDivideFld.getValue() <= layerList.size() ? d_layerDivideFld.getValue() : null;

			return new Pair(layerList, layerDivide);
		}

		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) {
			if(!super.validateData(showWarn, allowModify)) {
				return false;
			}

			int numLayers = 0;

			for(int i = 0; i < d_table.getRowCount(); i++) {
				if(d_table.getValueAt(i, 0) != null) {
					numLayers++;
					// Only rows with a thickness are counted and checked, so a row with a
					// composition but no thickness passes validation and is later dropped by
					// saveData.
					if(d_table.getValueAt(i, 1) == null || d_table.getValueAt(i, 0) == null && d_table.getValueAt(i, 1) != null) {
						if(allowModify) {
							d_tabs.setSelectedComponent(d_layersPanel);
						}
						error(showWarn, Intl.intl("Blank fields are not allowed"));
						return false;
					}
				}
			}

			// Layer Divide may equal the layer count; with two layers a value of 2 passes and 2.5
			// fails.
			if(d_layerDivideCB.isSelected() && d_layerDivideFld.getValue() > numLayers) {
				if(showWarn) {
					String msg = String.format(Intl.intl("Layer Divide must be less than or equal to %d (the number of layers)."), numLayers);
					error(true, msg);
				}
				return false;
			}

			return true;
		}
		private void error(boolean show, String msg) {
			if(show) {
				JOptionPane.showMessageDialog(this, msg, Intl.intl("Layer Error"), JOptionPane.ERROR_MESSAGE);
			}
		}

		//Inner support classes.
		private class SurfCompCollectionClipboard extends DefaultTableClipboard {

			@Override
			public boolean pasteObject(guiTable table, Object data, int pasteRow, int pasteCol) {
				// The clipboard is attached to the composition column alone, so the pasted value
				// is always a component collection or is passed through unchanged.
				assert pasteCol == 1; //This clipboard is only used for the composition column.

				if(data instanceof Collection) {

					//To avoid overwriting any material data with pasted materials, we obtain approval.
					Collection<?> coll = (Collection)data;
					IFilteredCollection<SurfComposition.SurfLayer.SurfComponent> comps = theUtil.filter(coll, SurfComposition.SurfLayer.SurfComponent.class);

					//Only paste when every pasted element is a SurfComponent.
					if(!comps.isExclusive()) {
						return false;
					}

					PyroMod domain = EltaBex.getApp().getMediator();
					Set<Material> toPaste = new LinkedIdentityHashSet<>();
					for(SurfComposition.SurfLayer.SurfComponent comp:comps) {
						// Only materials from another model need inserting; components already
						// pointing at this model's materials are left as they are.
						if(comp.d_material.getDomain() != domain) {
							toPaste.add(comp.d_material);
						}
					}

					Actions.IPasteCallback pasteCallback = new Actions.UIPasteCallback(domain) {

						//Keep the existing model materials rather than overwriting them.
						@Override
						public Actions.PasteOverwrite getReplaceModelObject(IPyroObject modelObj, IPyroObject pasteObj) throws CancellationException {
							return Actions.PasteOverwrite.KEEP_EXISTING;
						}

					};

					Actions.PasteInfo pinfo = Actions.taskInsertObjects(domain, toPaste, pasteCallback, 2);
					// Every command must map to an inserted object; any other command aborts the
					// paste before the insertion task runs.
					for(Actions.PasteCommand cmd:pinfo.commands.values()) { //For safety, no need to fail elegantly.
						if(cmd.command == 1 && cmd.param instanceof IPyroObject) {
							;
						} else {
							return false;
						}
					}
					// The insertion runs before the components are rebuilt, so replacement
					// materials exist in the model when the cell refers to them.
					pinfo.task.run();

					//Okay, time to finalize what we'll actually place into the cell (namely, which SurfComponents -- fractions and matls -- we'll use).
					List<SurfComposition.SurfLayer.SurfComponent> newComps = new ArrayList<>(comps.size());
					for(SurfComposition.SurfLayer.SurfComponent comp:comps) {
						// Components whose material had a paste command are rebuilt against the
						// model's material, keeping the original mass fraction.
						Actions.PasteCommand cmd = pinfo.commands.get(comp.d_material);
						if(cmd != null) { //For safety, no need to fail elegantly.
							if(!(cmd.param instanceof Material)) {
								return false;
							} else {
								Material replacement = (Material)cmd.param;
								comp = new SurfComposition.SurfLayer.SurfComponent(comp.d_massFraction, replacement);
							}
						}
						newComps.add(comp);
					}

					data = newComps;
				}

				return super.pasteObject(table, data, pasteRow, pasteCol);
			}

		}

		private String sanitizeNameIfNeeded(String name) {
			// These match the characters the parser splits on or that would break a name, so such
			// names must be quoted to survive a render and re-parse.
			final String nastyChars = " ;,"; //Space, semicolon, comma.
			boolean hit = false;
			for(char c:nastyChars.toCharArray()) {
				if(name.indexOf(c) != -1) {
					hit = true;
					break;
				}
			}
			return hit ? '"' + name + '"' : name;
		}
		private String renderSCCollection(JTable table, int row, int col, Collection<SurfComposition.SurfLayer.SurfComponent> list) {
			StringBuffer buffer = new StringBuffer();
			if(list != null && list.size() > 0) {
				int m = 0;
				for(SurfComposition.SurfLayer.SurfComponent sc:list) {
					if(m > 0) {
						buffer.append("; ");
					}
					// Names with a space, semicolon or comma are quoted, so this text parses back
					// through parseSCCollection with the same tokens.
					buffer.append(Global.format(sc.d_massFraction) + " " + sanitizeNameIfNeeded(sc.d_material.getName()));
					m = 2;
				}
			}
			return buffer.toString();
		}

		private Collection<SurfComposition.SurfLayer.SurfComponent> parseSCCollection(String text, MaterialManager matMgr) throws ParseException {
			Collection<SurfComposition.SurfLayer.SurfComponent> result = new ArrayList<>();

			//Tokenize on spaces and semicolons, with double quotes enclosing names.
			List<String> toks = CSVLineParser.parse(text, " ;", "\"");

			//CASE 1: Only a material name is supplied.  We assume the implied mass fraction is 1.
			if(toks.size() == 1) { //Only one token.
				String matName = toks.get(0);
				Material mat = matMgr.get(matName);
				if(mat != null) { //if it can even be a name for a material...
					result.add(new SurfComposition.SurfLayer.SurfComponent(1., mat));
					return result;
				}
			}

			//CASE 2: Standard multi-component SurfComposition notation.
			for(int i = 0; i < toks.size() - 1; i+=2) {
				String sVal = toks.get(i);
				String sMATL = toks.get(i + 1);

				double value = Global.parseDouble(sVal);
				// Zero is rejected as well as anything above 1, so each fraction must be in (0,
				// 1].
				if(value <= 0 || value > 1) {
					throw new ParseException(Intl.intl("Mass fraction must range from 0 to 1."), 0);
				}

				Material mat = matMgr.get(sMATL);
				if(mat == null) {
					throw new ParseException(String.format(Intl.intl("%1$s is not a valid material."), sMATL), 0);
				}

				result.add(new SurfComposition.SurfLayer.SurfComponent(value, mat));
			}

			//Now make sure we didn't end in the middle of a mat, fraction pairing.
			if(toks.size() % 2 == 1) {
				String lastVal = toks.get(toks.size() - 1);
				throw new ParseException(String.format(Intl.intl("A material is needed after the value %1$s."), lastVal), 0);
			}

			return result;
		}

		private class SurfCompCollectionRenderer extends DefaultTableCellRenderer {

			private static final long serialVersionUID = 4314216411336090376L;

			public SurfCompCollectionRenderer() {
				setHorizontalAlignment(SwingConstants.RIGHT); //force right alignment
			}

			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
				Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				Collection<SurfComposition.SurfLayer.SurfComponent> list = (Collection)value;
				setText(renderSCCollection(table, row, column, list));
				return comp;
			}
		}
		private class SurfCompCollectionEditor extends DefaultCellEditor implements TableCellEditor {

			private static final long serialVersionUID = -5465749326982964478L;
			private Collection<SurfComposition.SurfLayer.SurfComponent> d_list;
			private SurfaceManager d_surfMgr;
			private MaterialManager d_matMgr;

			/**@param surfMgr        Not used.
			 */
			public SurfCompCollectionEditor(SurfaceManager surfMgr, MaterialManager matMgr) {
				super(new JTextField());
				((JTextField)getComponent()).setHorizontalAlignment(SwingConstants.RIGHT);
				d_surfMgr = surfMgr;
				d_matMgr = matMgr;
			}

			@Override
			public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {

				JTextField c = (JTextField)getComponent();
				d_list = (Collection)value;
				c.setText(renderSCCollection(table, row, column, d_list));
				return c;
			}

			protected void showError(String msg) {
				Window parent = (Window)SwingUtilities.getAncestorOfClass(Window.class, SurfacePanel.this);
				if(parent != null) {
					guiDialog.showInvalidEntryMessage(parent, msg);
				}
			}

			//Override to force validation of entered text before we return from editing mode.
			@Override
			public boolean stopCellEditing() {

				JTextField c = (JTextField)getComponent();

				Collection<SurfComposition.SurfLayer.SurfComponent> result = null;
				try {
					result = parseSCCollection(c.getText(), d_matMgr);
				} catch(ParseException e) {
					showError(e.getLocalizedMessage());
					c.grabFocus();
					return false;
				}

				Collection<SurfComposition.SurfLayer.SurfComponent> hold = d_list;

				// Empty text clears the cell to null rather than storing an empty list.
				if(result.size() < 1) {
					d_list = null;
				} else {

					//Validate values add up to 1!
					double sum = 0;
					for(SurfComposition.SurfLayer.SurfComponent sc:result) {
						sum += sc.d_massFraction;
					}

					// A tolerance of 1e-6 lets fractions such as 0.333 + 0.333 + 0.334 pass, but
					// not 0.33 + 0.33 + 0.33.
					if(!theUtil.eq(sum, 1., 1e-6)) { //allow a bit of round off.
						showError(Intl.intl("Mass fraction values must add up to 1."));
						return false;
					}

					//Condense entries that have same mat.
					d_list = new ArrayList<>(result.size());
					ArrayList<Material> mats = new ArrayList<>(result.size());

					for(SurfComposition.SurfLayer.SurfComponent sc:result) {
						if(!mats.contains(sc.d_material)) {
							mats.add(sc.d_material);
						}
					}

					// Duplicates are merged by summing their fractions; "0.25 A 0.5 B 0.25 A"
					// becomes 0.5 A and 0.5 B, in the order each material first appears.
					if(mats.size() != result.size()) {
						//If sizes are off, we have at least two of the same.
						for(Material mat:mats) {
							double massFraction = 0;
							for(SurfComposition.SurfLayer.SurfComponent sc:result) {
								if(mat.equals(sc.d_material)) {
									massFraction += sc.d_massFraction;
								}
							}
							d_list.add(new SurfComposition.SurfLayer.SurfComponent(massFraction, mat));
						}
					} else {
						d_list = result;
					}

					// The 20-material cap is checked after merging, so duplicates of one material
					// count once; on failure the previous list is restored and editing stays open.
					if(d_list.size() > 20) {
						d_messageLabel.setText(Intl.intl("No more than 20 materials are allowed."));
						d_list = hold;
						return false;
					}

				}

				// Only reached after the text parses and the fractions sum to 1, so the table
				// never receives an invalid composition from this editor.
				return super.stopCellEditing();
			}

			//Override to provide the component collection.
			@Override
			public Object getCellEditorValue() {
				return d_list;
			}
		}
		private class EditCompRenderer extends DefaultTableCellRenderer {

			private static final long serialVersionUID = 863885343655302852L;

			private final JButton d_button = new JButton(Intl.intl("Edit") + "...");

			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
				Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);  //Used for the highlight color.
				d_button.setBackground(comp.getBackground());
				return d_button;
			}
		}
		private class EditCompEditor extends DefaultCellEditor implements TableCellEditor, ActionListener {

			private static final long serialVersionUID = -2409153443271011851L;

			private final JButton d_button = new JButton(Intl.intl("Edit") + "...");
			private int d_row;

			public EditCompEditor() {
				super(new JTextField());
				d_button.addActionListener(this);
			}

			@Override
			public boolean isCellEditable(EventObject anEvent) {
				return true;
			}

			@Override
			public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
				Component comp = super.getTableCellEditorComponent(table, value, isSelected, row, column);
				d_row = row;
				d_button.setBackground(comp.getBackground());
				return d_button;
			}

			//Override to provide an empty value.
			@Override
			public Object getCellEditorValue() {
				return "";
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				Collection<SurfComposition.SurfLayer.SurfComponent> comp = (Collection<SurfComposition.SurfLayer.SurfComponent>)d_table.getValueAt(d_row, 1);
				SurfacePanelEditCompDlg compDlg = new SurfacePanelEditCompDlg(comp, d_matMgr);
				if(compDlg.doModal() == 1) {
					comp = compDlg.getSurfComponent();
					//Update the table.
					stopCellEditing();
					d_table.setValueAt(comp, d_row, 1);
					d_table.setModified(true);
				} else {
					cancelCellEditing();
				}
			}
		}

		private String renderUD(JTable table, int row, int col, UnitDouble value) {
			if(value != null) {
				// Thickness is shown in the current unit system's length unit, matching the column
				// header.
				return Global.format(value.getValue(d_currentUS.getLengthUnit()));
			} else {
				return "";
			}
		}
		/**
		 * Text that cannot be parsed yields null rather than an exception.
		 */
		private UnitDouble parseUD(String text) {
			Unit u = d_currentUS.getLengthUnit();
			try {
				double value = Global.parseDouble(text);
				return new UnitDouble(value, u);
			} catch(ParseException e) {
				return null;
			}
		}
	}

	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		if(!super.validateData(showWarn, allowModify)) {
			return false;
		}

		// Checks run only for tabs currently in the pane; with allowModify the failing tab is
		// brought to the front.
		if(d_tabs.indexOfComponent(d_partInjPanel) > -1 && d_partInjPanel.d_emitPartCB.isSelected() && d_partInjPanel.d_particleCombo.getSelectedItem() == null) {
			if(allowModify) {
				d_tabs.setSelectedComponent(d_partInjPanel);
			}
			if(showWarn) {
				guiDialog.showInvalidEntryMessage(this, Intl.intl("A Particle Type must be chosen if Emit Particles is selected."));
			}
			return false;
		}

		if(d_tabs.indexOfComponent(d_specInjPanel) > -1 && !d_specInjPanel.isMassFracOK()) {
			if(allowModify) {
				d_tabs.setSelectedComponent(d_specInjPanel);
			}
			if(showWarn) {
				guiDialog.showInvalidEntryMessage(this, Intl.intl("The values for mass fraction must add up to 1 or less."));
			}
			return false;
		}

		if(d_tabs.indexOfComponent(d_specInjPanel) > -1 && !d_specInjPanel.isRampTableSet()) {
			if(allowModify) {
				d_tabs.setSelectedComponent(d_specInjPanel);
			}
			if(showWarn) {
				guiDialog.showInvalidEntryMessage(this, Intl.intl("Included species cannot have empty ramp value tables."));
			}
			return false;
		}

		return true;
	}

	private static class BackingEditor extends guiComboBox<String> {

		private static final long serialVersionUID = 1275890324314380067L;

		private static final String AIR_GAP = Intl.intl("Air Gap");
		private static final String EXPOSED = Intl.intl("Exposed");
		private static final String INSULATED = Intl.intl("Insulated");

		public final guiLabel d_airTempLab;
		public final ValueField<UnitDouble> d_airTempFld;
		public final TimeFunctionEditor d_backTempRampEditor;


		private int d_timeFuncOpts = 17;
		public BackingEditor(UnitSystem currentUS) {
			super(new String[]{AIR_GAP, EXPOSED, INSULATED});

			//Fix size so the secondary controls don't widen the dialog.
			setMinimumSize(getPreferredSize());

			d_airTempLab = new guiLabel(Intl.intl("Gap Temperature:"));
			d_airTempFld = ValueFields.udFld(UnitSystem.getSource(1));
			d_airTempFld.setMinimumSize(d_airTempFld.getPreferredSize());
			d_backTempRampEditor = new TimeFunctionEditor(Intl.intl("Ramp-Up Time"), d_timeFuncOpts);
			//Listen to changes.
			addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					updateVisibility();
				}
			});
		}

		//Override for when toplevel dialog makes these visible.
		@Override
		public void setVisible(boolean aFlag) {
			super.setVisible(aFlag);
			updateVisibility();
		}
		public void updateVisibility() {
			// Identity comparison works because the combo holds these same constant strings.
			boolean visible = getSelectedItem() == AIR_GAP;
			d_airTempLab.setVisible(visible);
			d_airTempFld.setVisible(visible);
			d_backTempRampEditor.setVisible(visible);
		}

		public Backing getBacking() {
			String sel = getSelectedItem();
			if(sel == AIR_GAP) {
				TimeFunction rateRampup = d_backTempRampEditor.saveFunction();
				return new Backing.AirGap(d_airTempFld.getValue(), rateRampup);
			} else if(sel == EXPOSED) {
				return Backing.EXPOSED;
			} else {
				return Backing.INSULATED;
			}
		}

		public void setBacking(Backing backing) {
			// A null backing leaves the current selection and fields unchanged.
			if(backing == null) {
				return;
			}
			if(backing instanceof Backing.AirGap) {
				setSelectedItem(AIR_GAP);
				// The field is first set to a default gap temperature, then overwritten with the
				// backing's own value.
				d_airTempFld.setValue(new Backing.AirGap().d_airTemp);
				Backing.AirGap b = (Backing.AirGap)backing;
				d_airTempFld.setValue(((Backing.AirGap)backing).d_airTemp);
				d_backTempRampEditor.loadFunction(b.d_airTempRamp);
			} else if(backing instanceof Backing.Exposed) {
				setSelectedItem(EXPOSED);
			} else { //Default case.
				setSelectedItem(INSULATED);
			}
		}
	}

	private TimeFunctionEditor newTimeFuncEditor() {
		return newTimeFuncEditor(Intl.intl("Ramp-Up Time"));
	}
	private TimeFunctionEditor newTimeFuncEditor(String title) {
		int options = 29;
		return new TimeFunctionEditor(title, options);
	}

	/* ************** Config interfaces. ************** */

	private static interface IPanelConfig<T> {

	}
	private static interface IAirflowConfig extends IPanelConfig<AirFlowPanel> {
		//Whether the air flow panel supports total mass flux.
		public boolean supportTotalMassFlux();
	}

}
