/*
 * Builds a tabbed preferences dialog in which each tab is a PrefsPanel that copies stored
 * preferences into its controls and writes them back. The constructor registers the panels in tab
 * order, loads every panel and then selects the requested tab. saveData pauses the mediator's
 * updates, lets each panel write its values, persists the whole set through superSavePreferences
 * and resumes updates. The static setPref helpers route single values to EltaBex.setPref,
 * converting unit values to the property's storage unit first. ExeFileChooserPanel is a helper
 * used by the FDS tab to choose executables, and it can detect an FDS version on a background
 * thread.
 */
package eltabex.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JTabbedPane;

import org.jscience.physics.units.NonSI;

import eltabex.FDSVersion;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.Version;
import eltabex.domain.GridProcessUtil;
import eltabex.gui.actions.PyroActionMap;
import eltabex.io.fds.FDSRenderProps;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.Application;
import melvotra.gui.GridBagHelper;
import melvotra.gui.LinkStatus;
import melvotra.gui.TitleSeparator;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.dialogs.CustomKeyAcceleratorDlg;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.gui.guiTextField;
import melvotra.gui.guiUtil;
import melvotra.scene3d.gui.GPUInfoPnl;
import melvotra.scene3d.gui.RenderPrefs;
import melvotra.scene3d.nativebuffered.IRenderSurface;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.IPropertySet;
import melvotra.util.IntVR;
import melvotra.util.TeciProps;
import melvotra.util.TypedProp;

/**
 * Holds one PrefsPanel per Tabs constant; the constructor already calls loadValues, so callers
 * only need saveData to apply the user's edits.
 */
public class PreferencesDialog extends guiDialog {
	private static final long serialVersionUID = -6104217703945371899L;

	/**
	 * A LinkedHashMap keeps insertion order, so loadValues and saveData visit the panels as
	 * ELTABEX, RECORDVIEW, FDS, RESULTS, RENDERING.
	 */
	private final Map<Tabs, PrefsPanel> d_tabPanels;
	/**
	 * Mediator whose updates are paused while the panels write their values in saveData.
	 */
	private final PyroMod d_pyroMod;

	/**
	 * Contract for every tab: loadData fills the controls from stored preferences and saveData
	 * writes the controls back; neither is called by the panel itself.
	 */
	private static abstract class PrefsPanel extends guiPanel {
		private static final long serialVersionUID = 1906931603730818333L;

		public PrefsPanel(LayoutManager lmgr) {
			super(lmgr);
		}
		
		public abstract void loadData();
		
		public abstract void saveData();
	}
	
	/**
	 * Each desc is the localized tab title, computed once through Intl.intl when the enum is
	 * initialized.
	 */
	public static enum Tabs {
		ELTABEX(Intl.intl("EltaBex")),
		RECORDVIEW(Intl.intl("Record View")),
		FDS(Intl.intl("FDS")),
		RESULTS(Intl.intl("Results")),
		RENDERING(Intl.intl("Rendering"));
		
		public final String desc;
		private Tabs(String desc) {
			this.desc = desc;
		}
	}
	
	public PreferencesDialog(
		Supplier<IPropertySet> getRenderPref,
		Supplier<IPropertySet> getRenderComp
	) {
		// Opens on the EltaBex tab by default.
		this(getRenderPref, getRenderComp, Tabs.ELTABEX);
	}
	
	public PreferencesDialog(
		Supplier<IPropertySet> getRenderPref,
		Supplier<IPropertySet> getRenderComp,
		Tabs defTab
	) {
		super(Application.getApp().getActiveFrame(), Intl.intl("Preferences"), 9);
		
		// The cast requires the running application to be an EltaBex; any other Application
		// subclass throws ClassCastException here.
		EltaBex pySim = (EltaBex)Application.getApp();
		d_pyroMod = pySim.getMediator();
		
		JTabbedPane tabs = new JTabbedPane();
		// Maps each Tabs constant to its index in the JTabbedPane so that defTab can be selected
		// by index at the end of the constructor.
		Map<Tabs, Integer> tabMap = new HashMap<>();
		d_tabPanels = new LinkedHashMap<>();
		
		//Create panels for each tab
		BiConsumer<Tabs, PrefsPanel> addTab = (tab, panel) -> {
			d_tabPanels.put(tab, panel);
			panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
			// The tab count read before the add is the new tab's index; the first call gets 0 and
			// the fifth (RENDERING) gets 4.
			int tabIx = tabs.getTabCount();
			tabs.add(tab.desc, panel);
			tabMap.put(tab, tabIx);
		};
		
		addTab.accept(Tabs.ELTABEX, new EltaBexPanel());
		addTab.accept(Tabs.RECORDVIEW, new RecordViewPanel());
		addTab.accept(Tabs.FDS, new FDSPanel());
		addTab.accept(Tabs.RESULTS, new ResultsPanel());
		
		EltaBex app = EltaBex.getApp();
		// The 3D view is not queried here; the lookup runs each time the supplier is called.
		Supplier<IRenderSurface.OpenGLInfo> getRenderInfo = ()->app.get3DView().getRenderComp().getOpenGLInfo();
		addTab.accept(Tabs.RENDERING, new DisplayPanel(getRenderPref, getRenderComp, getRenderInfo));
		
		guiPanel dlgPanel = getDialogPane();
		dlgPanel.add(tabs, BorderLayout.CENTER);
		// Runs only after every panel is registered, so all five tabs are filled before the dialog
		// is shown.
		loadValues();
		// Every constant is registered above, so any non-null defTab finds an index; a null defTab
		// makes get return null, and unboxing it throws NullPointerException.
		tabs.setSelectedIndex(tabMap.get(defTab));
	}
	
	/**
	 * Re-reads the stored values in tab order, overwriting any edits that have not been saved.
	 */
	public void loadValues() {
		for (PrefsPanel p : d_tabPanels.values()) {
			p.loadData();
		}
	}
	
	/**
	 * superSavePreferences runs only after every panel has written, so the persisted set includes
	 * all tabs; the mediator stays paused for the whole sequence.
	 */
	public void saveData() {
		d_pyroMod.pauseUpdates();
		for (PrefsPanel p : d_tabPanels.values()) {
			p.saveData();
		}
		
		EltaBex.getApp().superSavePreferences();
		d_pyroMod.resumeUpdates();
	}
	
	/**
	 * Sets the prefs.
	 */
	public static <T> void setPref(TypedProp<T> prop, T value) {
		// Passes false as the third argument of EltaBex.setPref for every preference written from
		// this dialog.
		EltaBex.setPref(prop, value, false);
	}
	
	/**
	 * @see #setPref(TypedProp, Object)
	 */
	public static void setPref(PyroPrefs.UDProp prop, UnitDouble value) {
		// Stores the plain number in prop.d_storeUnit, so a field showing 10 minutes is saved as
		// whatever 10 minutes equals in that unit, whatever unit the user entered.
		EltaBex.setPref(prop, value.getValue(prop.d_storeUnit), false);
	}

	//----------------------------------------------------------------------------------------
	//Specific Panel classes
	//----------------------------------------------------------------------------------------
	
	//Display Panel
	private static class DisplayPanel extends PrefsPanel {
		private static final long serialVersionUID = -1830210112889756964L;
		private final guiCheckBox d_useFastColorRedraws = new guiCheckBox(Intl.intl("Hardware accelerated cursor"), false);
		private final guiCheckBox d_useFastDepthRedraws;
		private final RenderPrefs.PrefsUI d_rprefs;
		
		public DisplayPanel(
			Supplier<IPropertySet> getRenderPref,
			Supplier<IPropertySet> getRenderComp,
			Supplier<IRenderSurface.OpenGLInfo> getRenderInfo
		) {
			super(new GridBagLayout());
			d_useFastColorRedraws.setToolTipText(Intl.intl("Accelerates drawing and editing objects in complex models."));
			d_useFastDepthRedraws = new guiCheckBox(Intl.intl("Hardware accelerated 3D editing (only available on some hardware)"), false);
			
			d_rprefs = new RenderPrefs.PrefsUI("EltaBex");
			
			// d_useFastDepthRedraws is linked to the color checkbox through LinkStatus.
			LinkStatus.link(d_useFastColorRedraws, new Component[] { d_useFastDepthRedraws });
			d_useFastColorRedraws.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent evt) {
					// Clearing the color checkbox also clears the depth checkbox, so depth never
					// stays selected after color is turned off by the user.
					if (!d_useFastColorRedraws.isSelected()) {
						d_useFastDepthRedraws.setSelected(false);
					}
				}
			});
			
			// Callback for the render preference buttons: onlyIfDefined is true, so only
			// properties present in the given set overwrite the controls, and clearRestart is
			// false.
			Consumer<IPropertySet> loadPrefs = prefs->loadData(prefs, true, false);
			
			GridBagHelper gb = new GridBagHelper(this);
			gb.addTitle(Intl.intl("GPU Information"));
			gb.addIdentRow(new GPUInfoPnl(getRenderInfo, true), 1.0, 0);
			gb.addSeparator();
			// The buttons get both property suppliers and the loadPrefs callback, which refills
			// this panel from the set they supply.
			gb.addRow(RenderPrefs.getRenderPrefsBtns(getRenderPref, getRenderComp, loadPrefs), 1.0, 0, GridBagHelper.Anchor.CENTER);
			gb.indent();
			gb.addRow(d_useFastColorRedraws, 0);
			d_rprefs.addTo(gb);
			gb.finalizeRows();
		}
		
		@Override
		public void loadData() {
			// A full load from the stored preferences: every control is overwritten (onlyIfDefined
			// false) and clearRestart is true.
			loadData(PyroPrefs.instance(), false, true);
		}
					
		/**
		 * Shared by the full load and the button callback; the two checkboxes and the RenderPrefs
		 * block read from the same property set.
		 */
		private void loadData(IPropertySet props, boolean onlyIfDefined, boolean clearRestart) {
			guiUtil.loadPref(props, onlyIfDefined, d_useFastColorRedraws, PyroPrefs.PREF_DRAWCOLORBUFFER);
			guiUtil.loadPref(props, onlyIfDefined, d_useFastDepthRedraws, PyroPrefs.PREF_DRAWDEPTHBUFFER);
			d_rprefs.loadData(props, onlyIfDefined, clearRestart);
		}

		@Override
		public void saveData() {
			PreferencesDialog.setPref(PyroPrefs.PREF_DRAWCOLORBUFFER, d_useFastColorRedraws.isSelected());
			PreferencesDialog.setPref(PyroPrefs.PREF_DRAWDEPTHBUFFER, d_useFastDepthRedraws.isSelected());
			
			// The render settings are gathered into a new TeciProps and applied with a single
			// EltaBex.setPrefs call, after the two checkbox preferences.
			TeciProps tprops = new TeciProps();
			d_rprefs.saveData(tprops);
			EltaBex.setPrefs(tprops, false);
		}
		
		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) {
			// The base check runs first and short-circuits; the RenderPrefs block is validated
			// only when it passes.
			if (!super.validateData(showWarn, allowModify)) return false;
			return d_rprefs.validateData(showWarn, allowModify);
		}
	}
	
	//EltaBex Panel
	private static class EltaBexPanel extends PrefsPanel {
		private static final long serialVersionUID = 2460256735511807191L;
		
		private final guiCheckBox d_easyReadFormatBox;
		private final ValueField<Integer> d_easyReadPrecision;
		private final ValueField<Integer> d_numMRUFiles;
		private final guiCheckBox d_autosave;
		private final ValueField<UnitDouble> d_autosaveInterval;
		private final guiCheckBox d_createBackupOnOpen;
		private final guiCheckBox d_recordPreview;
		private final guiCheckBox d_showSplash;
		
		public EltaBexPanel() {
			super(new GridBagLayout());
			TitleSeparator fileFormatLabel = new TitleSeparator(Intl.intl("FDS File Format"));
			d_easyReadFormatBox = new guiCheckBox(Intl.intl("Format FDS file for easy reading"));
			// Precision field bounded below at 2 through IntVR.above.
			d_easyReadPrecision = ValueFields.intFld(IntVR.above(2, true));
			guiLabel precisionLbl = new guiLabel(Intl.intl("Max precision:"));
			LinkStatus.link(d_easyReadFormatBox, new Component[] { d_easyReadPrecision, precisionLbl });
			
			TitleSeparator autosaveLabel = new TitleSeparator(Intl.intl("Options"));
			// Number of recent files, bounded by 1 and 30.
			d_numMRUFiles = ValueFields.intFld(IntVR.between(1, 30, true, true));
			
			d_autosave = new guiCheckBox(Intl.intl("Autosave:"));
			// The field starts at 10 minutes, with a lower bound of 0 minutes.
			UnitDouble tenMin = new UnitDouble(10.0, NonSI.MINUTE);
			UnitDoubleVR aboveOneMin = UnitDoubleVR.above(new UnitDouble(0.0, NonSI.MINUTE), false);
			d_autosaveInterval = ValueFields.udFld(tenMin, aboveOneMin, UnitSystem.getSource(2));
			LinkStatus.link(d_autosave, new Component[] { d_autosaveInterval });
			
			d_createBackupOnOpen = new guiCheckBox(Intl.intl("Create Backup on Open"));
			d_recordPreview = new guiCheckBox(Intl.intl("Record Preview"));
			d_showSplash = new guiCheckBox(Intl.intl("Show Splash Screen on Startup"));
			
			guiLabel editHotkeyLbl = new guiLabel(Intl.intl("Keyboard Shortcuts:"));
			JButton editHotkeys = new JButton(Intl.intl("Edit..."));
			// The shortcut editor is its own dialog: when doModal returns 1 its changes are saved
			// at once, whether or not this preferences dialog is saved later.
			editHotkeys.addActionListener(e -> {
				CustomKeyAcceleratorDlg dlg = new CustomKeyAcceleratorDlg(
					Application.getApp().getActiveFrame(),
					new PyroActionMap.PyroShortcutUIHelper()
				);
				
				if (dlg.doModal() == 1) {
					dlg.saveData();
				}
			});
			
			GridBagHelper gb = new GridBagHelper(this);
			gb.addFilledRow(fileFormatLabel);
			gb.addIdentRow(d_easyReadFormatBox, 0);
			gb.indent();
			gb.addIdentRow(precisionLbl, d_easyReadPrecision);
			gb.unindent();
			gb.addFilledRow(autosaveLabel);
			gb.addIdentRow(new guiLabel(Intl.intl("Number of Recent Files:")), d_numMRUFiles);
			gb.addIdentRow(d_autosave, d_autosaveInterval);
			gb.addIdentRow(d_createBackupOnOpen, 0);
			gb.addIdentRow(d_recordPreview, 0);
			gb.addIdentRow(d_showSplash, 0);
			gb.addIdentRow(editHotkeyLbl, editHotkeys);
			gb.finalizeRows();
		}

		@Override
		public void loadData() {
			EltaBex pySim = EltaBex.getApp();
			FDSRenderProps props = pySim.getFDSRenderProps();
			FDSRenderProps.IDecimalFormatter formatter = props.getDecimalFormatter();
			
			// Easy reading is on exactly when the current formatter is a GeneralFormatter; in that
			// case the precision comes from the formatter, otherwise from FDSFormatGenPrecision so
			// the disabled field still shows a value.
			d_easyReadFormatBox.setSelected(formatter instanceof FDSRenderProps.GeneralFormatter);
			if (formatter instanceof FDSRenderProps.GeneralFormatter) d_easyReadPrecision.setValue(((FDSRenderProps.GeneralFormatter)formatter).precision);
			else d_easyReadPrecision.setValue(PyroPrefs.getInt(PyroPrefs.FDSFormatGenPrecision));
			
			// The recent-file count is read from the menu itself, not from a stored preference.
			d_numMRUFiles.setValue(pySim.getMRUMenu().getNumMenuItems());
			d_autosave.setSelected(PyroPrefs.getBoolean(PyroPrefs.PREF_USEAUTOSAVE));
			d_autosaveInterval.setValue(PyroPrefs.getUnitDouble(PyroPrefs.PREF_AUTOSAVE_INTERVAL));
			d_createBackupOnOpen.setSelected(PyroPrefs.getBoolean(PyroPrefs.PREF_CREATE_BACKUP_ON_OPEN));
			d_recordPreview.setSelected(PyroPrefs.getBoolean(PyroPrefs.PREF_RECORD_PREVIEW));
			// The splash flag is read from the application's own preferences under
			// Application.PROP_SHOWSPLASH.
			d_showSplash.setSelected(pySim.getPrefs().getBoolean(Application.PROP_SHOWSPLASH));
		}

		@Override
		public void saveData() {
			EltaBex pySim = EltaBex.getApp();
			FDSRenderProps props = pySim.getFDSRenderProps();
			FDSRenderProps.IDecimalFormatter formatter;
			
			// A selected checkbox gives a GeneralFormatter with the entered precision; otherwise a
			// ScientificFormatter is used and the precision field is ignored.
			if (d_easyReadFormatBox.isSelected()) formatter = new FDSRenderProps.GeneralFormatter(d_easyReadPrecision.getValue());
			else formatter = new FDSRenderProps.ScientificFormatter();
			props.setDecimalFormatter(formatter);
			
			// The recent-file count is applied straight to the menu, matching where loadData reads
			// it.
			pySim.getMRUMenu().setNumMenuItems(d_numMRUFiles.getValue());
			setPref(PyroPrefs.PREF_USEAUTOSAVE, d_autosave.isSelected());
			setPref(PyroPrefs.PREF_AUTOSAVE_INTERVAL, d_autosaveInterval.getValue());
			setPref(PyroPrefs.PREF_CREATE_BACKUP_ON_OPEN, d_createBackupOnOpen.isSelected());
			setPref(PyroPrefs.PREF_RECORD_PREVIEW, d_recordPreview.isSelected());
			setPref(Application.PROP_SHOWSPLASH, d_showSplash.isSelected());
		}
	}
	
	//Record View Panel
	private static class RecordViewPanel extends PrefsPanel {
		private static final long serialVersionUID = -6926992930099772676L;
		private guiComboBox d_fontSizeCombo;
		private guiCheckBox d_enableSyntaxHi;
		
		public RecordViewPanel() {
			super(new GridBagLayout());
			
			GridBagHelper gbh = new GridBagHelper(this);
	
			guiLabel fontSizeLabel = new guiLabel(Intl.intl("Font Size:"));
			// Preset sizes as strings; the combo is made editable below so other sizes can be
			// typed.
			String[] sizes = { "8", "9", "10", "11", "12", "14", "16", "18", "20", "22", "24", "26", "28", "36" };
			
			// Overrides validation so that the entry must parse as a float of at least 1.
			d_fontSizeCombo = new guiComboBox(Arrays.asList(sizes)) {
				private static final long serialVersionUID = -3857544167298911010L;

				@Override
				public boolean validateData(boolean showWarn, boolean allowModify) {
					// The base result is ignored; the outcome depends only on the parse below.
					super.validateData(showWarn, allowModify);
					try {
						// The item is turned into text before parsing: "12" gives 12.0 and passes,
						// "0.5" fails the bound, "abc" throws NumberFormatException, and a null
						// item becomes "null" and fails too.
						float f = Float.parseFloat(getSelectedItem() + "");
						if (f < 1.0) throw new Exception("Invalid font size.");
						return true;
					} catch (Exception e) {
						//Log this exception
						e.printStackTrace();
						if (showWarn) {
							String msg = String.format(Intl.intl("Invalid font size."));
							showMessageBox(msg);
							// After the warning, requestFocusHack is called on the combo.
							requestFocusHack();
						}
						return false;
					}
				}
			};
			d_fontSizeCombo.setEditable(true);

			gbh.addRow(fontSizeLabel, 2, d_fontSizeCombo);
			
			d_enableSyntaxHi = new guiCheckBox(Intl.intl("Enable Syntax Highlighting"));
			gbh.addRow(d_enableSyntaxHi, 3);		
	
			gbh.finalizeRows();
		}

		@Override
		public void loadData() {
			float fontSize = PyroPrefs.getFloat(PyroPrefs.RECORD_VIEW_FONTSIZE);
			// Sets a Float such as 12.0 rather than one of the preset strings; saveData parses its
			// text form, so "12.0" gives back 12.0.
			d_fontSizeCombo.setSelectedItem(fontSize);
			
			boolean enableSyntaxHiFlag = PyroPrefs.getBoolean(PyroPrefs.SYNTAX_HIGHLIGHT_ENABLE);
			d_enableSyntaxHi.setSelected(enableSyntaxHiFlag);
		}

		@Override
		public void saveData() {
			// Float.parseFloat throws on non-numeric text; this is the same parse that the combo's
			// validateData checks.
			setPref(PyroPrefs.RECORD_VIEW_FONTSIZE, Float.parseFloat( ""+d_fontSizeCombo.getSelectedItem() ));
			setPref(PyroPrefs.SYNTAX_HIGHLIGHT_ENABLE, d_enableSyntaxHi.isSelected());
		}
	}
	
	//FDS Panel
	private static class FDSPanel extends PrefsPanel {
		/**
		 * The selected display string is what gets saved to PREF_OPTIMIZE_FDS_PROCS, and loadData
		 * compares decoded values against these same strings.
		 */
		private final static String GRID_OPTIMIZE_PREF_NONE = Intl.intl("None");
		private final static String GRID_OPTIMIZE_PREF_BASIC = Intl.intl("Basic");

		private static final long serialVersionUID = 2220889344058346621L;

		private final guiComboBox<FDSVersion> d_fdsCompCB;
		private final ExeFileChooserPanel d_svExe;
		private final ExeFileChooserPanel d_fdsExe;
		private final guiCheckBox d_autosaveFileOnRun;
		private final guiCheckBox d_runSV;
		private final guiComboBox<String> d_optimizeProcessorsCB;
		private final guiRadioButton d_procPerMeshRB;
		private final guiRadioButton d_procPerLogicalRB;

		public FDSPanel() {
			super(new GridBagLayout());
			
			guiLabel fdsCompLbl = new guiLabel("FDS Compability:");
			d_fdsCompCB = new guiComboBox<>(FDSVersion.getSupported());
			boolean x64 = EltaBex.is64Bit();
			// On a 64-bit runtime the section title gets an " (x64)" suffix.
			TitleSeparator fdsExecutablesLbl = new TitleSeparator(Intl.intl("Executable Locations")+(x64 ? " (x64)" : ""));
			TitleSeparator fdsExecutionLbl = new TitleSeparator(Intl.intl("Execution"));
			guiLabel parallelSettingsLbl = new guiLabel(Intl.intl("Parallel Execution Settings"));
			d_autosaveFileOnRun = new guiCheckBox(Intl.intl("Auto-Save EltaBex Model Before Running FDS"), false);
			d_runSV = new guiCheckBox(Intl.intl("Run Results When FDS Simulation Completes"), true);
			
			guiLabel optimizeLabel = new guiLabel(Intl.intl("Optimize Processor Utilization:"));
			d_optimizeProcessorsCB = new guiComboBox<>(new String[] { GRID_OPTIMIZE_PREF_NONE, GRID_OPTIMIZE_PREF_BASIC });
			
			guiLabel compatibilityLbl = new guiLabel(String.format(Intl.intl("NOTE: EltaBex is designed to work with FDS %s and later."), Version.FDS_DESIGN));
			compatibilityLbl.setFont(compatibilityLbl.getFont().deriveFont(Font.BOLD));
			
			GridBagHelper gb = new GridBagHelper(this);
			
			gb.addFilledRow(fdsExecutablesLbl);
			// The FDS chooser alone detects versions; it is added to the layout before the
			// Smokeview chooser even though it is created second.
			d_svExe = new ExeFileChooserPanel(this, "sv.location", Intl.intl("Smokeview:"));
			d_fdsExe = new ExeFileChooserPanel(this, "location", Intl.intl("FDS:"), true);
			d_fdsExe.addToPanel(gb);
			d_svExe.addToPanel(gb);
			
			d_procPerLogicalRB = new guiRadioButton(Intl.intl("Limit Processes Based on Logical Processor Count"));
			d_procPerMeshRB = new guiRadioButton(Intl.intl("Create Process for Each Mesh"));
			// Groups the two radio buttons so that at most one is selected.
			guiUtil.group(new AbstractButton[] { d_procPerLogicalRB, d_procPerMeshRB });
			
			gb.addIdentRow(compatibilityLbl, GridBagHelper.REMAINING);
			
			gb.addFilledRow(fdsExecutionLbl);
			gb.addIdentRow(optimizeLabel, d_optimizeProcessorsCB);
			gb.addIdentRow(d_autosaveFileOnRun, 0);
			// The compatibility row is shown only when more than one FDS version is supported; the
			// combo is still loaded and saved either way.
			if (d_fdsCompCB.getModel().getSize() > 1) gb.addIdentRow(fdsCompLbl, d_fdsCompCB);
			gb.addIdentRow(d_runSV, 0);
			gb.addIdentRow(parallelSettingsLbl);
			gb.indent();
			gb.addIdentRow(d_procPerMeshRB, 2);
			gb.addIdentRow(d_procPerLogicalRB, 2);
			gb.unindent();
			
			gb.finalizeRows();
		}

		@Override
		public void loadData() {
			EltaBex pySim = EltaBex.getApp();
			
			d_fdsCompCB.setSelectedItem(pySim.getFDSCompability());
			d_fdsExe.load(pySim);
			d_svExe.load(pySim);
			
			d_autosaveFileOnRun.setSelected(PyroPrefs.getBoolean(PyroPrefs.AUTOSAVE_ON_RUN_FDS));
			
			boolean runSV = PyroPrefs.getBoolean(PyroPrefs.PREF_RUNSV);
			d_runSV.setSelected(runSV);
			
			GridProcessUtil.PREF mpiOptimize = GridProcessUtil.getPrefForString(PyroPrefs.getString(PyroPrefs.PREF_OPTIMIZE_FDS_PROCS));
			// Only NONE and BASIC change the combo; any other decoded value leaves the previous
			// selection in place.
			if (mpiOptimize.equals(GridProcessUtil.PREF.NONE)) d_optimizeProcessorsCB.setSelectedItem(GRID_OPTIMIZE_PREF_NONE);
			else if (mpiOptimize.equals(GridProcessUtil.PREF.BASIC)) d_optimizeProcessorsCB.setSelectedItem(GRID_OPTIMIZE_PREF_BASIC);
			
			GridProcessUtil.PROC_COUNT processes = GridProcessUtil.getProcCountForString(PyroPrefs.getString(PyroPrefs.PREF_MPI_PROC_COUNT));
			// Only PER_CORE and PER_MESH select a radio button; any other value leaves both
			// buttons as they were.
			if (processes.equals(GridProcessUtil.PROC_COUNT.PER_CORE)) d_procPerLogicalRB.setSelected(true);
			else if (processes.equals(GridProcessUtil.PROC_COUNT.PER_MESH)) d_procPerMeshRB.setSelected(true);
		}

		@Override
		public void saveData() {
			EltaBex pySim = EltaBex.getApp();
			
			pySim.setFDSCompability(d_fdsCompCB.getSelectedItem());
			d_fdsExe.save(pySim);
			d_svExe.save(pySim);
			
			// The optimization choice is stored as a preference and also applied at once to the
			// FDS render properties, after being decoded from the display string.
			setPref(PyroPrefs.PREF_OPTIMIZE_FDS_PROCS, d_optimizeProcessorsCB.getSelectedItem());
			FDSRenderProps props = pySim.getFDSRenderProps();
			props.setGridProcessSetting(GridProcessUtil.getPrefForString(d_optimizeProcessorsCB.getSelectedItem()));
			
			setPref(PyroPrefs.AUTOSAVE_ON_RUN_FDS, d_autosaveFileOnRun.isSelected());
			setPref(PyroPrefs.PREF_RUNSV, d_runSV.isSelected());
			
			// When neither radio button is selected, both the MPI preference and the render
			// property rule are left unchanged.
			if (d_procPerMeshRB.isSelected()) {
				setPref(PyroPrefs.PREF_MPI_PROC_COUNT, GridProcessUtil.PROC_COUNT.PER_MESH.getPropName());
				props.setMPIProcessRule(GridProcessUtil.PROC_COUNT.PER_MESH);
			}
			else if (d_procPerLogicalRB.isSelected()) {
				setPref(PyroPrefs.PREF_MPI_PROC_COUNT, GridProcessUtil.PROC_COUNT.PER_CORE.getPropName());
				props.setMPIProcessRule(GridProcessUtil.PROC_COUNT.PER_CORE);
			}
		}
	}
	
	//Result Viewer Panel
	private static class ResultsPanel extends PrefsPanel {
		private static final long serialVersionUID = 3807312583474227091L;

		private final guiCheckBox d_showInCad;
		private final guiCheckBox d_showMesh;
		private final guiCheckBox d_writePyroGeom;
		private final guiCheckBox d_writeGE1;
		private final guiCheckBox d_writeIni;
		private final guiCheckBox d_writeViews;
		
		public ResultsPanel() {
			super(new GridBagLayout());
			
			TitleSeparator initTitle = new TitleSeparator(Intl.intl("Initialization"));
			
			d_showInCad = new guiCheckBox(Intl.intl("Show GE1 file by default"));
			d_showInCad.setToolTipText(Intl.intl("Shows the GE1 file immediately when Smokeview is launched"));
			
			d_showMesh = new guiCheckBox(Intl.intl("Include mesh boundaries in CAD files"));
			d_showMesh.setToolTipText(Intl.intl("Whether to include the mesh boundaries in exported CAD files (GE1, PyroGeom)"));
			
			d_writePyroGeom = new guiCheckBox(Intl.intl("Output PyroGeom file"));
			// The "<html>" prefix makes Swing render the tooltip as HTML, which lets the INI
			// tooltip below break at its <br>.
			d_writePyroGeom.setToolTipText("<html>" + Intl.intl("Outputs a CAD data file for the EltaBex 3D Results"));
			
			d_writeGE1 = new guiCheckBox(Intl.intl("Output GE1 file"));
			d_writeGE1.setToolTipText("<html>" + Intl.intl("Outputs a CAD data file for Smokeview (also viewable in the EltaBex 3D Results)."));
			
			d_writeIni = new guiCheckBox(Intl.intl("Output INI file"));
			d_writeIni.setToolTipText("<html>" + Intl.intl("Writes the Smokeview INI file (NOTE: view information is only<br>included if the Views file is turned off)."));
			d_writeViews = new guiCheckBox(Intl.intl("Output Views file"));
			d_writeViews.setToolTipText(Intl.intl("Writes the Views file for EltaBex 3D Results, containing view information."));
			
			// d_showInCad is linked to d_writeGE1 through guiUtil.link.
			guiUtil.link(d_writeGE1, new Component[] { d_showInCad });
			
			GridBagHelper gbh = new GridBagHelper(this);
			
			gbh.addFilledRow(initTitle);
			gbh.addIdentRow(d_showMesh);
			
			gbh.addFilledRow(new TitleSeparator(Intl.intl("EltaBex 3D Results Files")));
			gbh.indent();
			gbh.addRow(d_writeViews);
			gbh.addRow(d_writePyroGeom);
			gbh.unindent();
			
			gbh.addFilledRow(new TitleSeparator(Intl.intl("Smokeview Files")));
			gbh.indent();
			gbh.addRow(d_writeIni);
			gbh.addRow(d_writeGE1);
			gbh.addIdentRow(d_showInCad);
			gbh.unindent();
			
			gbh.finalizeRows();
		}
		
		@Override
		public void loadData() {
			// Each checkbox maps one-to-one to a boolean preference; saveData writes the same six
			// keys.
			d_showInCad.setSelected(PyroPrefs.getBoolean(PyroPrefs.RESULTS_DISPLAYGE1));
			d_showMesh.setSelected(PyroPrefs.getBoolean(PyroPrefs.RESULTS_MESHBOUNDS));
			d_writePyroGeom.setSelected(PyroPrefs.getBoolean(PyroPrefs.RESULTS_WRITEPYROGEOM));
			d_writeGE1.setSelected(PyroPrefs.getBoolean(PyroPrefs.RESULTS_WRITEGE1));
			d_writeIni.setSelected(PyroPrefs.getBoolean(PyroPrefs.RESULTS_WRITESMVINI));
			d_writeViews.setSelected(PyroPrefs.getBoolean(PyroPrefs.RESULTS_WRITEVIEWS));
		}


		@Override
		public void saveData() {
			setPref(PyroPrefs.RESULTS_DISPLAYGE1, d_showInCad.isSelected());
			setPref(PyroPrefs.RESULTS_MESHBOUNDS, d_showMesh.isSelected());
			setPref(PyroPrefs.RESULTS_WRITEPYROGEOM, d_writePyroGeom.isSelected());
			setPref(PyroPrefs.RESULTS_WRITEGE1, d_writeGE1.isSelected());
			setPref(PyroPrefs.RESULTS_WRITESMVINI, d_writeIni.isSelected());
			setPref(PyroPrefs.RESULTS_WRITEVIEWS, d_writeViews.isSelected());
		}
	}
	
	//Block of components for selecting an exe from the system
	private static class ExeFileChooserPanel {
		/**
		 * Loaded once and shared by every chooser's browse button.
		 */
		private static final Icon OPEN_ICON = PyroGuiUtil.loadTeciIcon("Open16.gif");
		
		private final guiPanel d_parent;
		private final String d_preferenceKey;
		
		private final guiLabel d_label;
		private final guiTextField d_locationTF;
		private final JButton d_locationBtn;
		
		private final guiLabel d_versionLbl;
		private final boolean d_detectVersionComp;
		
		public ExeFileChooserPanel(guiPanel parent, String locKey, String desc) {
			this(parent, locKey, desc, false);
		}
		
		public ExeFileChooserPanel(guiPanel parent, String locKey, String desc, boolean detectFDSComp) {
			d_parent = parent;
			d_preferenceKey = locKey;
			d_detectVersionComp = detectFDSComp;
			
			d_label = new guiLabel(desc);
			
			d_locationTF = new guiTextField();
			// The path is read-only, so it changes only through getFile or load.
			d_locationTF.setEditable(false);
			d_locationTF.setColumns(35);
			
			d_locationBtn = new JButton(OPEN_ICON);
			d_locationBtn.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent evt) {
						// Detection runs after the chooser closes even if it was cancelled, which
						// re-checks the path already shown.
						getFile(parent);
						
						if (d_detectVersionComp) {
							detectFDSVersion(d_locationTF.getText());
						}
					}
			});
			
			if (d_detectVersionComp) {
				d_versionLbl = new guiLabel(Version.FDS_DESIGN.toString());
				//FIXME: Need to figure out way to dynamically size this without setting prefsize
				Dimension d = d_versionLbl.getPreferredSize();
				// Widens the preferred size by a tenth with integer math; a preferred width of 105
				// becomes 115. The design-version text is then moved to the tooltip and cleared,
				// so the label starts empty but keeps its width.
				d_versionLbl.setPreferredSize(new Dimension(d.width*11/10, d.height));
				
				d_versionLbl.setToolTipText(d_versionLbl.getText());
				d_versionLbl.setText("");
			} else {
				// Without detection the version label is null and is passed to addIdentRow as it
				// is.
				d_versionLbl = null;
			}
		}
		
		private void detectFDSVersion(String fdsExeLoc) {
			// Detection runs on a new thread so the caller does not wait; results reach the label
			// only through updateLabel.
			new Thread(()->{
				try {
					FDSVersion version = FDSVersion.detectCompability(new File(fdsExeLoc));
					// On success the label shows the detected version and the tooltip is set to
					// the label's text as read at this moment.
					updateLabel(d_versionLbl, version.toString(), d_versionLbl.getText());
				} catch (Throwable t) {
					t.printStackTrace();
					// On any failure the label shows "Version: ?" and the tooltip gives the
					// exception's class name and message.
					updateLabel(d_versionLbl, Intl.intl("Version: ?"), t.getClass().getSimpleName() + ": " + t.getLocalizedMessage());
				}
			}).start();
		}
		
		private static void updateLabel(guiLabel label, String text, String tooltip) {
			// Swing components are updated on the event dispatch thread, so the change is queued
			// with invokeLater rather than made from the worker thread.
			EventQueue.invokeLater(()->{
				label.setText(text);
				label.setToolTipText(tooltip);
			});
		}
		
		public void addToPanel(GridBagHelper gb) {
			gb.addIdentRow(d_label, d_locationTF, 1.0, d_locationBtn, d_versionLbl);
		}
		
		public void load(EltaBex app) {
			// A null stored location becomes an empty string, so the field is never given null.
			String loc = PyroPrefs.getFDSLoc(d_preferenceKey, true);
			if (loc == null) loc = "";
			d_locationTF.setText(loc);
			
			if (d_detectVersionComp) {
				// Each load starts a new detection, including for an empty path.
				detectFDSVersion(loc);
			}
		}
		
		public void save(EltaBex app) {
			String loc = d_locationTF.getText();
			// Each save fires EVT_PREFS_CHANGED, so saving the FDS tab fires it once per chooser,
			// twice in all.
			PyroPrefs.setFDSLoc(d_preferenceKey, loc);
			EltaBex.getApp().getMediator().changedEvt(PyroMod.EVT_PREFS_CHANGED);
		}
	
		public void getFile(guiPanel parent) {
			// The chooser opens at the current path and filters for exe files; a cancel returns
			// null and leaves the field unchanged.
			File chosenFile = EltaBex.getFilenames().getOpenFile(parent, new File(d_locationTF.getText()), "exe", Intl.intl("Executable Files"));
			if (chosenFile == null) return;
			d_locationTF.setText( chosenFile.getAbsolutePath() );
		}
	}
}
