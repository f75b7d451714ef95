/*
 * Edits the application preferences in a dialog with two tabs: General (shortcuts, backups,
 * results, display tolerances, navigation geometry) and Rendering (GPU info, render preference UI,
 * animation mode, buffer size). Callers are expected to run init before showing the dialog so the
 * fields hold the stored values and start unmodified. The dialog's validation chains the base
 * checks with those of the render preference UI. commit then writes the fields back through
 * MerlinApp.setPref. Turning mesh optimization on can also run a cleanup over every room, wrapped
 * in an undo step.
 */
package merlin.gui;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.MerlinActionMap;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;

import org.jscience.physics.units.NonSI;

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
import melvotra.scene3d.gui.GPUInfoPnl;
import melvotra.scene3d.gui.RenderPrefs;
import melvotra.scene3d.nativebuffered.IRenderSurface;
import melvotra.units.UnitDouble;
import melvotra.util.DoubleVR;
import melvotra.util.IPropertySet;
import melvotra.util.TeciProps;
import melvotra.util.TypedProp;

/**
 * The preferences editor
 *
 */
public class EditPreferencesDlg extends guiDialog
{
	private guiCheckBox d_anoCk = new guiCheckBox(Intl.intl("Include Group Names in Output"));

	/**
	 * Shows the buffer size in KB while the stored preference is in bytes; loading divides by 1024
	 * and commit multiplies by 1024.
	 */
	private ValueField<Integer> d_maxVBSizeFld = ValueFields.intFld();
	/**
	 * Maps true to hardware animation and false to software; the choice is written back only when
	 * the user changed it.
	 */
	private final guiComboBox<Boolean> d_occAnim = guiUtil.newCombo(true, Intl.intl("Animate in Hardware"), false,
			Intl.intl("Animate in Software"));
	/**
	 * Render preference controls whose loading, saving and validation are forwarded from this
	 * dialog.
	 */
	private final RenderPrefs.PrefsUI d_rprefs = new RenderPrefs.PrefsUI("Pathfinder");

	private final guiCheckBox d_autosaveCB = new guiCheckBox(Intl.intl("Autosave:"));
	/**
	 * Autosave interval in minutes, defaulting to 10 and bounded below by zero; it is stored as a
	 * plain number of minutes.
	 */
	private final ValueField<UnitDouble> d_autosaveIntervalFld = ValueFields.udFld(10d, DoubleVR.above(0d, false),
	                                                                               NonSI.MINUTE);
	private final guiCheckBox d_backupCB = new guiCheckBox(Intl.intl("Create Backup on Open"));

	private final ValueField<Double> d_displayEdgeError = ValueFields.doubleFld(DoubleVR.above(0d, false));
    private final ValueField<Double> d_displayFaceError = ValueFields.doubleFld(DoubleVR.above(0d, false));
    /**
     * Compared against the stored preference on commit, so only a change of state has any effect.
     */
    private final guiCheckBox d_meshOptimization;

	private final JTabbedPane d_tabs;

	/// The tabs contained in this dialog
	public enum Tabs
	{
		GENERAL(Intl.intl("General")),
		RENDERING(Intl.intl("Rendering"));

		public final String desc;

		private Tabs(String desc){ this.desc = desc; }
	};

	/**
	 * Records the index each tab received when it was added, so setTab does not depend on the
	 * order the tabs were created in.
	 */
	private final Map<Tabs,Integer> d_tabMap = new HashMap<>();

	/**
	 * @param owner frame needed by the dialog
	 * @param getRenderInfo method which retrieves information on the OpenGL renderer
	 * @param getRenderDef method which retrieves the default rendering preferences
	 * @param getRenderPref method which retrieves the current rendering preferences
	 * @param getRenderComp method which retrieves the current (computed) rendering preferences
	 */
	public EditPreferencesDlg(final JFrame owner, Supplier<IRenderSurface.OpenGLInfo> getRenderInfo, Supplier<IPropertySet> getRenderDef,
	        Supplier<IPropertySet> getRenderPref, Supplier<IPropertySet> getRenderComp)
    {
        super(owner, Intl.intl("Preferences"), CANCEL | OK);
        // Ties the interval field's status to the autosave checkbox.
        LinkStatus.link(d_autosaveCB, d_autosaveIntervalFld);
        guiLabel edgeErrorLbl = new guiLabel(Intl.intl("Curve error:"));
        edgeErrorLbl.setToolTipText(Intl.intl("Sets the amount of error when displaying curved CAD lines."));
        guiLabel faceErrorLbl = new guiLabel(Intl.intl("Face error:"));
        faceErrorLbl.setToolTipText(Intl.intl("Sets the amount of error when displaying curved CAD faces."));
        d_meshOptimization = new guiCheckBox(Intl.intl("Optimize Navigation Geometry"));

        guiLabel hotkeyLbl = new guiLabel(Intl.intl("Edit Shortcuts:"));
				JButton editHotkeys = new JButton(Intl.intl("Edit..."));
				// The shortcut editor saves its own data when its OK is pressed, independent of
				// whether this dialog is later confirmed or cancelled.
				editHotkeys.addActionListener(e ->
				{
						//create the dlg w/ custom key UI info
						CustomKeyAcceleratorDlg dlg =
								new CustomKeyAcceleratorDlg(owner, new MerlinActionMap.MerlinCustomUIHelper());
						if (dlg.doModal() == OK)
								dlg.saveData();
				});

        //setup tabbed pane so we can forward this as a big panel to base guiDialog
        d_tabs = new JTabbedPane();
        BiConsumer<EditPreferencesDlg.Tabs, guiPanel> addTab = (tab, pnl) ->
            {
                // The tab count before adding equals the index the new tab takes; for example, the
                // first tab gets 0 and the second gets 1.
                int ix = d_tabs.getTabCount();
                d_tabs.addTab(tab.desc, pnl);
                d_tabMap.put(tab, ix);
            };

        guiPanel generalPnl = new guiPanel();
				GridBagHelper gb = new GridBagHelper(generalPnl, true);

				gb.addFilledRow(new TitleSeparator(Intl.intl("Keyboard Shortcuts")));
				gb.indent();
				gb.addRow(hotkeyLbl, editHotkeys);
				gb.unindent();

				gb.addFilledRow(new TitleSeparator(Intl.intl("File Backup")));
				gb.indent();
				gb.addRow(d_autosaveCB, d_autosaveIntervalFld, 0);
				gb.addRow(d_backupCB, 0);
				gb.unindent();


				gb.addFilledRow(new TitleSeparator(Intl.intl("Results")));
				gb.indent();
				gb.addRow(d_anoCk, 0);
				gb.unindent();

				gb.addFilledRow(new TitleSeparator(Intl.intl("Display")));
				gb.indent();
				gb.addRow(edgeErrorLbl, d_displayEdgeError, 0);
				gb.addRow(faceErrorLbl, d_displayFaceError, 0);
				gb.unindent();
        
				gb.addFilledRow(new TitleSeparator(Intl.intl("Navigation Geometry")));
				gb.indent();
				gb.addRow(d_meshOptimization, 0);
				gb.unindent();
				gb.finalizeRows();
				addTab.accept(Tabs.GENERAL, generalPnl);

        guiPanel renderingPnl = new guiPanel();
				gb = new GridBagHelper(renderingPnl, true);

				gb.addTitle(Intl.intl("GPU Information"));
				gb.indent();
				gb.addFilledRow(new GPUInfoPnl(getRenderInfo, true));
				gb.unindent();
				gb.addSeparator();

				// Each button loads its property set with onlyIfDefined set to true, so only keys
				// present in that set overwrite the fields.
				guiPanel rendPrefBtns = RenderPrefs.getRenderPrefsBtns(getRenderDef, getRenderPref, getRenderComp,
				        (IPropertySet props) -> loadRenderPrefs(props, true, false));
				gb.addRow(rendPrefBtns, 1d, 0, GridBagHelper.Anchor.CENTER);

				gb.addRow(Intl.intl("Occupant Animation:"), d_occAnim, 1d);

				gb.addRow(Intl.intl("Max. Graphics Buffer Size (KB):"), d_maxVBSizeFld, 1d);
				d_rprefs.addTo(gb);
				gb.finalizeRows();
				addTab.accept(Tabs.RENDERING, renderingPnl);

        //done with tabs
        getDialogPane().add(d_tabs);
    }

	@Override
	public boolean validateData(boolean showWarn, boolean allowModify)
	{
	    if (!super.validateData(showWarn, allowModify))
	        return false;
	    // The render preference UI is checked only after the base checks pass.
	    return d_rprefs.validateData(showWarn, allowModify);
	}

	/**
	 * Sets the tab which is visible when the dialog shows
	 * @param tab the tab to select
	 */
	public void setTab(Tabs tab)
	{
	    // Both enum values are registered in the constructor, so the lookup finds an index for
	    // either tab.
	    d_tabs.setSelectedIndex(d_tabMap.get(tab));
	}

	/**
	 * force the initialization unrelated to applying
	 * 
	 */
	public void init(MerlinApp app)
	{
	    loadPrefs(app);
	    loadRenderPrefs(merlin.MerlinPrefs.instance(), false, true);
	    // Clearing the modified flag after loading means the isModified checks in commit only see
	    // changes the user made afterwards.
	    setModified(false);
	}

	private void loadPrefs(MerlinApp app)
	{
	    d_anoCk.setSelected(MerlinPrefs.getBoolean(MerlinPrefs.KEY_ANNOTATE));

		d_autosaveCB.setSelected(MerlinPrefs.getBoolean(MerlinPrefs.BACKUP_AUTOSAVE));
		d_autosaveIntervalFld.setValue(MerlinPrefs.getUnitDouble(MerlinPrefs.BACKUP_AUTOSAVE_INTERVAL, NonSI.MINUTE));
		d_backupCB.setSelected(MerlinPrefs.getBoolean(MerlinPrefs.BACKUP_BACKUPONOPEN));
        d_displayEdgeError.setValue(MerlinPrefs.getDouble(MerlinPrefs.DISPLAY_EDGE_ERROR));
        d_displayFaceError.setValue(MerlinPrefs.getDouble(MerlinPrefs.DISPLAY_FACE_ERROR));
        d_meshOptimization.setSelected(MerlinPrefs.get(MerlinPrefs.MESH_OPTIMIZATION));
    }

    /**
     * @param props properties to load from
     * @param onlyIfDefined only load values defined in props
     * @param clearRestart passed on to the render preferences UI; true when initializing
     */
    private void loadRenderPrefs(IPropertySet props, boolean onlyIfDefined, boolean clearRestart)
    {
        guiUtil.loadPref(props, onlyIfDefined, d_occAnim, MerlinPrefs.KEY_HARDWARE_SKINNING_GLSL140);
        // Integer division truncates to whole KB; for example, 4194304 bytes shows as 4096 and
        // 1536 bytes shows as 1.
        if (guiUtil.canLoadPref(props, onlyIfDefined, MerlinPrefs.KEY_RFIXED_MAX_VB_SIZE))
            d_maxVBSizeFld.setValue((int) (props
                    .get(MerlinPrefs.KEY_RFIXED_MAX_VB_SIZE) / 1024));
        d_rprefs.loadData(props, onlyIfDefined, clearRestart);
    }

	private static <T> void set(TypedProp<T> prop, T value)
	{
	    MerlinApp.setPref(prop, value);
	}

    public void commit(MerlinApp app)
    {
        TeciProps tprops = new TeciProps();
        // Render preferences are gathered into a fresh property set and applied in one setPrefs
        // call before the individual preferences.
        d_rprefs.saveData(tprops);
        MerlinApp.setPrefs(tprops);

        set(MerlinPrefs.KEY_ANNOTATE, d_anoCk.isSelected());
        if (d_occAnim.isModified())
        {
	        set(MerlinPrefs.KEY_HARDWARE_SKINNING_VP10, false);
	        set(MerlinPrefs.KEY_HARDWARE_SKINNING_GLSL140, d_occAnim.getSelectedItem());
        }
        if (d_maxVBSizeFld.isModified())
            set(MerlinPrefs.KEY_RFIXED_MAX_VB_SIZE, d_maxVBSizeFld.getValue() * 1024L);
        set(MerlinPrefs.DISPLAY_EDGE_ERROR, d_displayEdgeError.getValue());
        set(MerlinPrefs.DISPLAY_FACE_ERROR, d_displayFaceError.getValue());

        //save backup preferences

        set(MerlinPrefs.BACKUP_AUTOSAVE, d_autosaveCB.isSelected());
        set(MerlinPrefs.BACKUP_AUTOSAVE_INTERVAL, d_autosaveIntervalFld.getValue().get(NonSI.MINUTE));
        set(MerlinPrefs.BACKUP_BACKUPONOPEN, d_backupCB.isSelected());
        // The stored value is read before it is overwritten, so the optimization offer appears
        // only when the setting goes from off to on.
        if (d_meshOptimization.isSelected() != MerlinPrefs.get(MerlinPrefs.MESH_OPTIMIZATION))
        {
            set(MerlinPrefs.MESH_OPTIMIZATION, d_meshOptimization.isSelected());
            if (d_meshOptimization.isSelected())
                optimizeMesh();
        }
    }

    private void optimizeMesh()
    {
        int reply = JOptionPane.showConfirmDialog(this,
                Intl.intl("Would you like to optimize all navigation geometry now?"), Intl.intl(
                        "Optimize navigation geometry?"), JOptionPane.YES_NO_OPTION);
        // Zero is the YES_OPTION result of the confirmation dialog.
        if (reply == 0)
        {
            MerlinData md = MerlinApp.getApp().getData();
            // Rooms are collected under the read lock, which is released before the undo step
            // opens.
            md.beginRead();
            Collection<EgressRoom> rooms = md.floors.flatten(EgressRoom.class);
            md.endRead();
            Undo.begin(Intl.intl("Optimize Geometry"));
            // The restore entry is recorded before the write lock and the cleanup, so undo
            // captures the rooms as they were; Undo.end runs before endWrite.
            Undo.insertUndoEntry_restore(md, rooms);
            md.beginWrite();
            EgressRoom.cleanup(md, rooms);
            Undo.end(md);
            md.endWrite();
        }
    }
}
