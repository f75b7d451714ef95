/*
 * Lets the user move occupant profiles between the open model and profile library files. The left
 * list shows the model's profiles and the right list shows the library's profiles. The arrow
 * buttons clone the selected profiles across, renaming them on a clash, and the library side keeps
 * an unsaved flag that is checked before its contents would be lost. A combo box chooses a
 * predefined library from the install or app-data folders, or the custom entry for a library file
 * the user opened. Selection events are handled on a later event-queue pass and can be muted with
 * a listening flag while the code sets the selection itself.
 */
package merlin.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.AMerlinOp;
import merlin.actions.AddObject;
import merlin.actions.Delete;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.INamed;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.VehicleShape;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;
import merlin.io.MerlinOOS;

import melvotra.gui.Application;
import melvotra.gui.GridBagUtil;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.io.FilenameManager;
import melvotra.util.TaskProgress;
import melvotra.util.theUtil;

/**
 * The dialog keeps two in-memory lists, the model snapshot and the library, and each JList is
 * rebuilt from its list by loadList after any change rather than edited in place.
 */
@SuppressWarnings("serial")
public class LibraryDlg extends guiDialog {

	// ========================================================================
	// == CONSTANTS ===========================================================
	// ========================================================================

	private static final String libExtension = "plib";

	/**
	 * Extension of model files, which the open dialog offers as a second choice; such files are
	 * opened read-only.
	 */
	private static final String pthExtension = "pth";

	/**
	 * Folder lib/profiles under the install directory; it is searched first for predefined
	 * libraries.
	 */
	private final String d_predefinedLibInstallPath;

	/**
	 * Folder profiles under the app data directory; it is listed after the install folder and used
	 * as a fallback when a predefined library cannot be read from the install folder.
	 */
	private final String d_predefinedLibAppDataPath;




	/**
	 * Combo box entry for a library the user opened or created, as opposed to a file from a
	 * predefined folder; it is always added last and selected by default.
	 */
	private static final String CUSTOM_LIB = Intl.intl("Custom");

	// ========================================================================
	// == MEMBER VARIABLES ====================================================
	// ========================================================================

	private JList<OccProfile> d_modelObjs;

   private JList<OccProfile> d_libObjs;

	private JButton d_loadFromLibBtn;

	private JButton d_saveToLibBtn;

	private JButton d_chooseLibBtn;

	private JButton d_saveLibBtn;

	private JButton d_newLibBtn;

	private JButton d_deleteModelObjBtn;

	private JButton d_deleteLibObjBtn;

	private guiComboBox d_predefinedCb;

	private guiLabel d_libLbl;

	/**
	 * True while the library holds changes not yet written to a file; checkSaveNewLib asks the
	 * user about it before the library is replaced or the dialog is hidden.
	 */
	private boolean d_libUnsaved;

	

	/**
	 * Path of the library last set by setCurrentLibrary; it stays empty until a library is loaded,
	 * created or saved.
	 */
	private String d_currentLib = ""; 
	

	// ========================================================================
	/** <p> The model for this library. </p> */
	// ========================================================================
	private List<OccProfile> d_libModel;

	/** <p> The profiles in the current model. </p> */
	private List<OccProfile> d_curModel;

	/** <p> The data in MERLIN. </p> */
	private MerlinData d_md;

	/** <p> True if this library is read-only, false otherwise. </p> */
	private boolean d_readOnly;
	
	/**
	 * Called after profiles are deleted from the model; it may be null.
	 */
	private Runnable d_updateMgr;

	/**
	 * When false, combo box selection events do nothing but refresh the buttons; it is switched
	 * off around every programmatic setSelectedItem so that those changes do not load a library.
	 */
	private boolean d_cbListenerListening = true; 
		

	// ========================================================================
	// == CONSTRUCTORS ========================================================
	// ========================================================================

	// ========================================================================
	/**
	 * <p>
	 * Creates a new library manager.
	 * </p>
	 * 
	 * @param owner
	 *            The owner of this dialog.
	 * @param md
	 *            The data for MERLIN.
	 */
	// ========================================================================
	public LibraryDlg(JFrame owner, MerlinData md) {
		// Delegates with no update callback.
		this(owner, md, null);
	}

	// ========================================================================
	/**
	 * <p>
	 * Creates a new library manager.
	 * </p>
	 * 
	 * @param owner
	 *            The owner of this dialog.
	 * @param md
	 *            The data for MERLIN.
	 * @param updateMgr
	 *            a runnable that is run after profiles are deleted from the
	 *            model, or null
	 */
	// ========================================================================
	public LibraryDlg(JFrame owner, MerlinData md, Runnable updateMgr) {

		super(owner, Intl.intl("Profile Libraries"), 16);

		d_md = md;
		d_updateMgr = updateMgr;

		// Snapshot of the model's profiles; later model deletions rebuild it from the data, and
		// loads from the library append to it.
		Collection<OccProfile> profiles = md.profiles.flatten(OccProfile.class);
		d_curModel = new ArrayList<>(); 
		d_curModel.addAll(profiles);
		
		d_libModel = new ArrayList<>();

		/*
		 * Controls.
		 */
		d_modelObjs = new JList<>(new DefaultListModel<OccProfile>());
		d_libObjs = new JList<>(new DefaultListModel<OccProfile>());

		JScrollPane currentObjsSP = new JScrollPane(d_modelObjs);
		JScrollPane libSP = new JScrollPane(d_libObjs);

		currentObjsSP.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		libSP.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

		currentObjsSP.getViewport().setScrollMode(JViewport.BACKINGSTORE_SCROLL_MODE);
		libSP.getViewport().setScrollMode(JViewport.BACKINGSTORE_SCROLL_MODE);

		// Both lists share one preferred size so the two columns line up.
		Dimension listSize = new Dimension(170, 200);
		libSP.setPreferredSize(listSize);
		currentObjsSP.setPreferredSize(listSize);

		// ====================================================================
		// Create other controls
		// ====================================================================
		d_loadFromLibBtn = new JButton("<--");
		d_saveToLibBtn = new JButton("-->");
		d_chooseLibBtn = new JButton(Intl.intl("Load Library..."));
		d_saveLibBtn = new JButton(Intl.intl("Save Current Library..."));
		d_newLibBtn = new JButton(Intl.intl("Create New Library"));
		d_deleteModelObjBtn = new JButton(Intl.intl("Delete Selected Objects..."));
		d_deleteLibObjBtn = new JButton(Intl.intl("Delete Selected Objects..."));

		// The arrow buttons are named for direction: --> copies model selections into the library,
		// <-- copies library selections into the model.
		d_chooseLibBtn.addActionListener(new LoadLibraryAction());

		d_saveToLibBtn.addActionListener(new SaveToLibraryAction());
		d_loadFromLibBtn.addActionListener(new LoadFromLibraryAction());

		d_saveLibBtn.addActionListener(new SaveLibraryAction());
		d_newLibBtn.addActionListener(new CreateLibraryAction());

		
		// The paths are built from the application directories at construction, so they are fixed
		// for the dialog's lifetime.
		d_predefinedLibInstallPath = new File(MerlinApp.getApp().getInstallDir(), "lib/profiles")
				.getPath();
		
		d_predefinedLibAppDataPath = new File(MerlinApp.getApp().getAppDataDir(), "profiles")
				.getPath();
		
		
		d_predefinedCb = new guiComboBox();
		// Item events are forwarded to listenToCbChanges, which ignores deselection events.
		d_predefinedCb.addItemListener(e -> listenToCbChanges(e));

		
		// Create guiLabels
		guiLabel currentSurfsL = new guiLabel(Intl.intl("Current Model")); 
		d_libLbl = new guiLabel(Intl.intl("Library - \"untitled\""));
		// The label keeps its preferred height but takes the list's width, so the library column
		// stays as wide as its list however long the library name set later becomes.
		Dimension libDim = d_libLbl.getPreferredSize();
		libDim.width = listSize.width;
		d_libLbl.setPreferredSize(libDim);  


		// ====================================================================
		// == LAYOUT ==========================================================
		// ====================================================================
		int row; 
		row = 0; 
		// The library column stacks, top to bottom: label, combo box, list, then the new, load,
		// save and delete buttons.
		guiPanel libPanel = new guiPanel(new GridBagLayout());
		GridBagUtil.add(libPanel, d_libLbl, 0, row++, 1, 1, 0, 12, 6,
				12, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST); 
				
		GridBagUtil.add(libPanel, d_predefinedCb, 0, row++, 1, 1,
				0, 12, 6, 12, GridBagConstraints.HORIZONTAL, 1.0, 0.0,
				GridBagConstraints.WEST); 
		GridBagUtil.add(libPanel, libSP, 0, row++, 1, 1, 0, 12,
				6, 12, GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.WEST);
		GridBagUtil.add(libPanel, d_newLibBtn, 0, row++, 1, 1,
				0, 12, 6, 12, GridBagConstraints.HORIZONTAL, 1.0, 0.0,
				GridBagConstraints.WEST); 
		GridBagUtil.add(libPanel, d_chooseLibBtn, 0, row++, 1,
				1, 0, 12, 6, 12, GridBagConstraints.HORIZONTAL, 1.0,
				0.0, GridBagConstraints.WEST);
		GridBagUtil.add(libPanel, d_saveLibBtn, 0, row++, 1, 1,
				0, 12, 6, 12, GridBagConstraints.HORIZONTAL, 1.0, 0.0,
				GridBagConstraints.WEST);

		GridBagUtil.add(libPanel, d_deleteLibObjBtn, 0, row++, 1, 1,
				0, 12, 6, 12, GridBagConstraints.HORIZONTAL, 1.0, 0.0,
				GridBagConstraints.WEST); 
		// The model column has its own row counter because it lives in a separate panel.
		row = 0; 
		guiPanel modelPanel = new guiPanel(new GridBagLayout());
		GridBagUtil.add(modelPanel, currentSurfsL, 0, row++,
				1, 1, 0, 12, 6, 12, GridBagConstraints.HORIZONTAL, 1.0, 0.0,
				GridBagConstraints.WEST);
		GridBagUtil.add(modelPanel, currentObjsSP, 0, row++, 1,
				1, 0, 12, 6, 12, GridBagConstraints.BOTH, 1.0, 1.0,
				GridBagConstraints.WEST);
      GridBagUtil.add(modelPanel, d_deleteModelObjBtn, 0, row++, 1, 1,
				0, 12, 6, 12, GridBagConstraints.HORIZONTAL, 1.0, 0.0,
				GridBagConstraints.WEST); 

		// The two arrow buttons stack in one column between the model and library panels.
		JPanel arrowPanel = new JPanel(new GridLayout(2, 1, 0, 6));
		arrowPanel.add(d_loadFromLibBtn);
		arrowPanel.add(d_saveToLibBtn);
      
      row = 0; 
      guiPanel managePanel = new guiPanel(new GridBagLayout()); 
      // The managing panel places the model panel in column 0, the arrows in column 1 and the
      // library in column 2.
      GridBagUtil.add(managePanel, modelPanel, 0, 1, 1, 4, 0,
       		0, 6, 0, GridBagConstraints.VERTICAL, 0.0, 1.0,
       		GridBagConstraints.WEST); 
      GridBagUtil.add(managePanel, arrowPanel, 1, 1, 1,
       		4, 0, 0, 6, 0, GridBagConstraints.NONE, 0.0, 0.0,
       		GridBagConstraints.WEST); 
      GridBagUtil.add(managePanel, libPanel, 2, 1, 1,4, 0,
       		0, 6, 0, GridBagConstraints.VERTICAL, 0.0, 1.0,
       		GridBagConstraints.WEST); 
      
		guiPanel mainPanel = getDialogPane();
		mainPanel.setLayout(new GridBagLayout());
		GridBagUtil.add(mainPanel, managePanel, 0, 2, 10, 1, 0,
				0, 6, 6, GridBagConstraints.BOTH, 1.0, 1.0,
				GridBagConstraints.WEST);


		// ====================================================================
		// == ADD CALLBACKS ===================================================
		// ====================================================================
		ListSelectionListener updateSelAction = new ListSelectionListener() {
			// Any selection change in either list re-evaluates which buttons may be used.
			public void valueChanged(ListSelectionEvent e) {
				updateActions();
			}
		};

		d_modelObjs.addListSelectionListener(updateSelAction);
		d_libObjs.addListSelectionListener(updateSelAction);

		DeleteModelObjectsAction deleteModelListener = new DeleteModelObjectsAction();
		DeleteLibraryObjectsAction deleteLibListener = new DeleteLibraryObjectsAction();

		// Each delete listener serves both the Delete key on its list and its delete button.
		d_modelObjs.addKeyListener(deleteModelListener);
		d_libObjs.addKeyListener(deleteLibListener);

		d_deleteLibObjBtn.addActionListener(deleteLibListener);
		d_deleteModelObjBtn.addActionListener(deleteModelListener);

		ManagerRenderer renderer = new ManagerRenderer();
		d_modelObjs.setCellRenderer(renderer);
		d_libObjs.setCellRenderer(renderer);

		// All transfer and delete buttons start disabled because neither list has a selection yet.
		d_saveToLibBtn.setEnabled(false);
		d_loadFromLibBtn.setEnabled(false);

		d_deleteModelObjBtn.setEnabled(false);
		d_deleteLibObjBtn.setEnabled(false);

		// Only the model list is filled here; the library list stays empty until a library is
		// loaded or chosen.
		loadList(d_curModel, d_modelObjs);
	}
	
	/**
	 * Responds only to SELECTED events and defers the work to the event queue.
	 */
	private void listenToCbChanges(ItemEvent e) {
		if(e.getStateChange() == ItemEvent.SELECTED) {
			
			Runnable handleSelection = new Runnable() {
				
				// The listening flag is captured when the event arrives, not when the runnable
				// runs. A programmatic setSelectedItem made while listening is off is therefore
				// still ignored, even though the flag is back on by the time the deferred runnable
				// executes.
				final boolean isListening = d_cbListenerListening;
			
				public void run() {
					MerlinApp.getApp().beginWaitCursor();
					String item = (String)e.getItem();   
					
					if(isListening) {
						// If the user cancels the save prompt or the save fails, the current
						// library is kept and the combo box is pushed back to the custom entry.
						if(checkSaveNewLib()) {
							if(item == CUSTOM_LIB) {
								// User selected custom lib.  
								String curLib = MerlinPrefs.get(MerlinPrefs.LIB_DLG_LAST_LIB); 
								
								
								// Choosing the custom entry reopens the library path stored in the
								// preferences. With no stored path, or a failed load, the dialog
								// falls back to an empty untitled library.
								if((curLib == null) || !loadLibraryModel(curLib, false))
									resetSelection();
								else
									loadList(d_libModel, d_libObjs);
							}
							else {
								// User selected predefined lib. 
								// load model from template dir. 
								String filePath = new File(d_predefinedLibInstallPath, item).getPath();
								
								// A predefined name is tried in the install folder first, then in
								// the app data folder; only if both fail is the library reset.
								// loadLibraryModel marks a predefined library read-only.
								if(!loadLibraryModel(filePath, true)) {

									// Try app data as a backup 
									filePath = new File(d_predefinedLibAppDataPath, 
										item).getPath(); 
									
									if(!loadLibraryModel(filePath, true))
										resetSelection(); 
									else
									
										loadList(d_libModel, d_libObjs);
								}
								else
									loadList(d_libModel, d_libObjs);
							}
							// After a load or reset from the combo box the library counts as
							// saved, whichever branch ran.
							d_libUnsaved = false;
						}
						else {
							setListening(false); 
							d_predefinedCb.setSelectedItem(CUSTOM_LIB);
							// The old library was not replaced, so its unsaved state is kept.
							d_libUnsaved = true;
							
							setListening(true); 
						}
					}
					
					// Runs even when events are muted, so the buttons always reflect the current
					// read-only state.
					updateActions(); 
					MerlinApp.getApp().endWaitCursor(); 
				}
			};  
			
			EventQueue.invokeLater(handleSelection); 
		}
	}

	/**
	 * Clears the library to an empty untitled one and selects the custom entry with events muted.
	 * Because setCurrentLibrary is called with predefined false, untitled.plib is also stored as
	 * the last library in the preferences.
	 */
	private void resetSelection() {
		// Reset to an empty untitled library. 
		setListening(false);
		d_predefinedCb.setSelectedItem(CUSTOM_LIB);
		d_libModel = new ArrayList<>();
		
		// Clear libObjs list 
		loadList(d_libModel, d_libObjs);	
		// Reset lib save status, name
		setCurrentLibrary("untitled.plib", false);
		
		setListening(true); 
	}

	// ========================================================================
	/** <p> Reflects the state of the components. </p> */
	// ========================================================================
	private void updateActions() {

		// Deleting from or saving into the library needs it to be writable. Copying from a
		// read-only library into the model is still allowed.
		boolean modSel = !d_modelObjs.isSelectionEmpty();
		boolean libSel = !d_libObjs.isSelectionEmpty();
		d_deleteLibObjBtn.setEnabled(libSel && !d_readOnly);
		d_loadFromLibBtn.setEnabled(libSel);
		d_deleteModelObjBtn.setEnabled(modSel);
		d_saveToLibBtn.setEnabled(modSel && !d_readOnly);
	}

	// ========================================================================
	/** <p> Checks whether to save the library before creating a new file. </p> */
	// ========================================================================
	private boolean checkSaveNewLib() {
	 
		// Returns true when it is fine to discard the library. That is the case when nothing is
		// unsaved, when the user answers No, or when the user answers Yes and the save succeeds.
		// Cancel, closing the prompt or an aborted save return false.
		if (d_libUnsaved) {
			int selection = JOptionPane.showConfirmDialog(this,
					Intl.intl("The current library has not been saved.  Would you like to do so now?"),
					Intl.intl("Save New Library") + "?", JOptionPane.YES_NO_CANCEL_OPTION);
			if (selection == JOptionPane.YES_OPTION) {
				if (!saveLibrary())
					return false;
			} else if (selection == JOptionPane.CANCEL_OPTION || selection == JOptionPane.CLOSED_OPTION)
				return false;
		}
		return true;
	}

	// ========================================================================
	/**
	 * <p> Saves the library, prompting for a file name. </p>
	 * 
	 * @return true if this action succeeded, false if it was aborted.
	 */
	// ========================================================================
	public boolean saveLibrary() {
		// A null file means the user cancelled the file chooser or the write failed. In either
		// case the current library name and unsaved flag are left unchanged.
		File newLibFile = serialize(d_libModel);
		if (newLibFile == null)
			return false;
		// The library is now named after the file chosen, and that path is stored as the last
		// library.
		setCurrentLibrary(newLibFile.getAbsolutePath(), false);
		d_libUnsaved = false;

		return true;
	}

	private File serialize(List<OccProfile> profiles) {
		MerlinApp app = MerlinApp.getApp();

		// The default file name comes from the model's data with the .plib extension, and the
		// chooser's folder is kept in a preference.
		File f = guiUtil.getSaveFile(app, d_md, MerlinPrefs.LIB_DLG_OPEN_DIR_PREF,
				d_md.getNewFilename("." + libExtension), libExtension, Intl.intl("Pathfinder Library"));
		if (f == null)
			return null;

		// The profiles are wrapped in a fresh MerlinData whose profile list holds only them. The
		// file then has the same form that deserialize reads back through MerlinIO.openModel and
		// its flattened profiles.
		MerlinData tempmd = new MerlinData(false);
		tempmd.profiles.clear();
		tempmd.profiles.addAll(profiles);
		try (ObjectOutputStream oos = new MerlinOOS(new FileOutputStream(f))) {
			oos.writeObject(tempmd);
		} catch (IOException e) {
			// Write errors are reported to the user and the save is treated as aborted.
			JOptionPane.showMessageDialog(this, e.getLocalizedMessage(), Intl.intl("Error"),
					JOptionPane.WARNING_MESSAGE);
			e.printStackTrace();
			return null;
		}

		return f;
	}

	/**
	 * Returns the profiles read from a model or library file, or null on any failure. A missing
	 * file returns null silently; any other exception shows a message only when showWarnings is
	 * true.
	 */
	private List<OccProfile> deserialize(String filename, boolean showWarnings) {

		try {
			MerlinIO io = new MerlinIO();
			// Handed to openModel; when it is called with a progress object, it cancels that
			// progress.
			Consumer<TaskProgress> userCancel = (progress) -> {
				progress.cancel();
			};

			MerlinIO.OpenResult result = io.openModel(this, filename, userCancel, MerlinOIS.DM_DEFAULT); 
	

			// Profiles are flattened out of any grouping into a plain list.
			return new ArrayList<>(result.data.profiles.flatten(OccProfile.class));
			
		} catch (FileNotFoundException e) {
			// User doesn't care about this error message. 
			
			return null; 
		}

		catch (Exception e) {
			if (showWarnings)
				JOptionPane.showMessageDialog(MerlinApp.getApp().getActiveFrame(),
						String.format(Intl.intl("The file \"%s\" could not be read."), filename));
			
			return null;
		}

	}

	
	/**
	 * Replaces the library list only on success; on failure the previous library stays loaded and
	 * false is returned.
	 */
	public boolean loadLibraryModelFromFile(String filename, boolean showWarnings) {
			List<OccProfile> newLibModel = deserialize(filename, showWarnings); 
			if(newLibModel != null)
				d_libModel = newLibModel; 
			
			return newLibModel != null; 
		
	}
	
	/**
	 * Interactive load. It first offers to save unsaved changes, then asks for a .plib file or a
	 * read-only model file. A cancel at either step returns false.
	 */
	private boolean loadLibraryModel() {
		if (!checkSaveNewLib())
			return false;

		File f = guiUtil.getOpenFile(this, d_md, MerlinPrefs.LIB_DLG_OPEN_DIR_PREF, libExtension,
				Intl.intl("Pathfinder Profile Library"), pthExtension, Intl.intl("Pathfinder Model File (Read-only)"));

		if (f == null)
			return false;

		// A file picked by hand is never treated as predefined, so its read-only state depends
		// only on its extension.
		return loadLibraryModel(f.getAbsolutePath(), false);
	}

	private boolean loadLibraryModel(String filename, boolean predefined) {

		try {
			beginWaitCursor();
			// Warnings are always shown here, including for predefined libraries.
			if (!loadLibraryModelFromFile(filename, true))
				return false;
			setCurrentLibrary(filename, predefined);
			return true;
		} finally {
			// The finally block ends the wait cursor even when the load fails and the method
			// returns early.
			endWaitCursor();
		}
	}

	/**
	 * Records the library path, decides whether it is read-only and updates the label. A
	 * predefined library is always read-only. Any other path is writable only if the part at index
	 * 1 of FilenameManager.splitFilename, lowercased, equals plib. For example, a model file
	 * picked from the open dialog becomes read-only, and the user is told so.
	 */
	private void setCurrentLibrary(String lib, boolean predefined) {
		d_currentLib = lib;
		File f = new File(d_currentLib);

		// If we opened a predefined library or a non-plib file, restrict editing
		// capabilities.
		d_readOnly = predefined || !FilenameManager.splitFilename(lib)[1].toLowerCase().equals(libExtension);
	
		
		if (d_readOnly && !predefined) {
			JOptionPane.showMessageDialog(this, String.format(Intl.intl("Library %s is open for reading only."),
					f.getName()), Intl.intl("Read-only Access"), JOptionPane.INFORMATION_MESSAGE);
			
		}

		// The label shows only the file name, and the tooltip shows the absolute path.
		String libLabel = String.format(Intl.intl("Library: %s"), f.getName());
		String fullLabel = String.format(Intl.intl("Library: %s"), f.getAbsolutePath());
		d_libLbl.setText(libLabel);
		d_libLbl.setToolTipText(fullLabel);
		
		// Predefined libraries are not remembered, so choosing the custom entry later reopens the
		// last library the user picked or saved.
		if (!predefined)
			MerlinPrefs.set(MerlinPrefs.LIB_DLG_LAST_LIB, lib);

	}

	private class LoadLibraryAction implements ActionListener {
		public void actionPerformed(ActionEvent evt) {
			if (loadLibraryModel()) {
				// The combo box is moved to the custom entry with events muted, so the selection
				// change does not trigger a second load.
				loadList(d_libModel, d_libObjs);
				
				// Set combo box selection to custom.
				setListening(false); 
				
				// This resets the combo box selection to indicate that you loaded a customized library.  
				d_predefinedCb.setSelectedItem(CUSTOM_LIB);
				
				setListening(true); 	
				
				// You've just opened a file; don't ask to save it again. 
				d_libUnsaved = false; 
			}
		}
	}

	/**
	 * Flips the flag that listenToCbChanges reads when a selection event arrives.
	 */
	private void setListening(boolean listening) {
		d_cbListenerListening = listening; 
	}
	
	private class SaveToLibraryAction implements ActionListener {
		/**
		 * Copies the model selection into the library; the library is marked unsaved only if
		 * something was copied.
		 */
		public void actionPerformed(ActionEvent evt) {
			Application.getApp().beginWaitCursor();

			if (!copyListSelection(d_modelObjs, d_libObjs, d_libModel).isEmpty()) {
				d_libUnsaved = true;

			}
			Application.getApp().endWaitCursor();
		}
	}

	private class LoadFromLibraryAction implements ActionListener {
		public void actionPerformed(ActionEvent evt) {
			Application.getApp().beginWaitCursor();
			// The selected library profiles are cloned and renamed to avoid names already in the
			// model snapshot. The returned list holds those clones, and they are what get added to
			// the model.
			List<OccProfile> added = copyListSelection(d_libObjs, d_modelObjs, d_curModel);

			if (!added.isEmpty()) {
				// Updates are paused and everything is wrapped in one undo step, so the profiles
				// and their vehicle shapes are added and undone together.
				d_md.pauseUpdates();
				Undo.begin(Intl.intl("New Profile"));
				// Inserting at the current flattened size appends the profiles after all existing
				// ones.
				AddObject.add(d_md, d_md.profiles, d_md.profiles.flatten().size(), added);

				for (OccProfile prof : added) {
					// A polygon-shaped profile carries its own vehicle shape. That shape is
					// cloned, given a name unique among the model's vehicle shapes (for example
					// "Bus" becomes "Bus (1)" if "Bus" exists), written back to the profile and
					// added to the model.
					OccProfile.OccShape occShape = prof.getProperty(OccProfile.PROP_SHAPE);

					if (occShape.type.equals(VehicleShape.ShapeType.POLYGON)) {
						VehicleShape vs = occShape.vehicleShape;
						String newName = getNewName(vs,
								d_md.vehicleShapes.flatten(VehicleShape.class));

						VehicleShape newVs = vs.clone();
						if (!newName.equals(vs.getName()))
							newVs.setName(newName);

						occShape.vehicleShape = newVs;
						prof.setProperty(OccProfile.PROP_SHAPE, occShape);

						AddObject.add(d_md, d_md.vehicleShapes, d_md.vehicleShapes.flatten().size(),
								new VehicleShape[] { newVs });
					}
				}

				// The undo step is closed before updates resume.
				Undo.end(d_md);
				d_md.resumeUpdates();

			}

			Application.getApp().endWaitCursor();
		}
	}

	private class SaveLibraryAction implements ActionListener {
		public void actionPerformed(ActionEvent evt) {

			// Save new list to file.
			saveLibrary();
		}
	}

	private class CreateLibraryAction implements ActionListener {
		public void actionPerformed(ActionEvent evt) {
			// The list is refreshed whether or not createLibrary went ahead; if it returned early,
			// this just redraws the old library.
			createLibrary();

			loadList(d_libModel, d_libObjs);
		}
	}

	/**
	 * Starts an empty library named untitled.plib. It is marked unsaved at once, so closing or
	 * switching will prompt even if it was never edited. Nothing happens if the user cancels the
	 * save prompt.
	 */
	public void createLibrary() {
		if (!checkSaveNewLib())
			return;

		d_libModel = new ArrayList<OccProfile>();
		
		// A new library has not been saved yet.
		d_libUnsaved = true;

		setCurrentLibrary("untitled.plib", false); 
	
		setListening(false); 
		
		// Events are muted so that this selection does not reload the last custom library.
		d_predefinedCb.setSelectedItem(CUSTOM_LIB); 
		
		setListening(true); 
		
	}

	// === CopyListSelection ===
	//
	// Purpose: Clones objects currently selected by jlistBeingCopied, and copies
	// them into jlistCopiedTo. Also updates containerCopiedTo.
	//
	// ====================================================================
	public List<OccProfile> copyListSelection(JList<OccProfile> jlistBeingCopied,
			JList<OccProfile> jlistCopiedTo, List<OccProfile> containerCopiedTo) {

		// Returns the clones that were appended, in selection order, or an empty list when nothing
		// is selected.
		List<OccProfile> objsToCopy = jlistBeingCopied.getSelectedValuesList();

		if (objsToCopy.isEmpty())
			return Collections.emptyList();

		// Get new profiles for new locations.
		Map<OccProfile, OccProfile> replacements = new LinkedHashMap<OccProfile, OccProfile>();

		for (OccProfile prof : objsToCopy) {

			// Names are checked only against the destination list as it was before this copy.
			String newName = getNewName(prof, containerCopiedTo);
			OccProfile newProf = prof.clone();

			if (!newName.equals(prof.getName()))
				newProf.setName(newName);

			replacements.put(prof, newProf);
		}

		// Each original in the selection is swapped in place for its clone, so the list handed
		// back and appended holds only the new copies, in the same order.
		for (OccProfile prof : replacements.keySet()) {
			int replIndex = objsToCopy.indexOf(prof);
			objsToCopy.remove(replIndex);
			objsToCopy.add(replIndex, replacements.get(prof));
		}

		containerCopiedTo.addAll(objsToCopy);

		// The destination JList is rebuilt from the whole container, not just the new items.
		loadList(containerCopiedTo, jlistCopiedTo);

		return objsToCopy;

	}

	/**
	 * Returns the first free name of the form base, base (1), base (2), and so on. For example,
	 * with "Adult" and "Adult (1)" already present, the loop tries "Adult", then "Adult (1)", then
	 * returns "Adult (2)". An empty container returns the name unchanged.
	 */
	private String getNewName(INamed namedObj, Collection<? extends INamed> containerCopiedTo) {

		String baseName = namedObj.getName();
		String newName = baseName;

		int i = 1;
		boolean alreadyExists = false;

		do {
			alreadyExists = false;

			for (INamed o : containerCopiedTo)
				if (o.getName().equals(newName)) {
					alreadyExists = true;
					break;
				}

			if (alreadyExists)
				newName = baseName + " (" + (i++) + ')';

		} while (alreadyExists);

		return newName;

	}

	private void loadList(List<OccProfile> from, JList<OccProfile> to) {
		// Replaces the whole list contents with an array copy of the backing list.
		to.setListData(theUtil.toArray(from, OccProfile.class));
	}

	// === ManagerRenderer =====================================================
	//
	// Purpose: Provides a consistent method by which profiles are rendered
	// throughout merlin.
	//
	// ====================================================
	private class ManagerRenderer extends DefaultListCellRenderer {

		private static final long serialVersionUID = -7049889130747457100L;

		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {

			// The superclass sets up colours and focus first, then guiUtil decorates the cell for
			// the model data, and finally the text is forced to the profile name.
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			guiUtil.decorateCellRenderer(d_md, value, this, isSelected, cellHasFocus);

			// Every value in both lists is an OccProfile, so the cast holds.
			OccProfile obj = (OccProfile) value;
			setText(obj.getName());

			return this;
		}
	}

	private class DeleteModelObjectsAction extends KeyAdapter implements ActionListener {

		public void actionPerformed(ActionEvent evt) {

			delete(d_modelObjs, d_curModel);

		}

		/**
		 * Deletion goes through the model's delete operation rather than editing the snapshot
		 * directly. Afterwards the snapshot is rebuilt from the data, so it matches whatever the
		 * operation removed.
		 */
		private void delete(JList<OccProfile> modelObjs, List<OccProfile> curModel) {


			List<OccProfile> objs = modelObjs.getSelectedValuesList();

			AMerlinOp op = new AMerlinOp() {

				@Override
				public void run(MerlinApp app, MerlinData md) {

					Delete.uiDelete(MerlinApp.getApp(), md, new HashSet<OccProfile>(objs));

					curModel.clear();
					
					// The data is read inside a begin/end read pair while the profiles are
					// re-flattened.
					d_md.beginRead();
					curModel.addAll(d_md.profiles.flatten(OccProfile.class));
					d_md.endRead();
					
					loadList(curModel, modelObjs);
					
					// Lets the owner refresh after the model changed.
					if(d_updateMgr != null)
						d_updateMgr.run();
				}
			};				
				// The operation is handed to UIHook with a label and 0 rather than run directly.
				UIHook.run(LibraryDlg.this, "LibraryDlg.DeleteAction.actionPerformed", op, 0);
			
		}

		public void keyReleased(KeyEvent e) {
			// Reacts when the Delete key is released; other keys fall through to the adapter.
			if (e.getKeyCode() == KeyEvent.VK_DELETE) {
				
				delete(d_modelObjs, d_curModel);
			} else
				super.keyReleased(e);
		}
	}

	private class DeleteLibraryObjectsAction extends KeyAdapter implements ActionListener {

		public void actionPerformed(ActionEvent evt) {
			delete();
		}

		public void keyReleased(KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_DELETE) 
				delete();
			 else
				super.keyReleased(e);
		}

		/**
		 * Library deletions only edit the in-memory list; they mark it unsaved when something was
		 * removed.
		 */
		private void delete() {
			if (deleteObjs(d_libObjs, d_libModel))
				d_libUnsaved = true;
		}

	}

	/**
	 * Removes the selected profiles from the backing list and redraws the JList. It returns false,
	 * changing nothing, when the selection is empty.
	 */
	private boolean deleteObjs(JList<OccProfile> jlist, List<OccProfile> domain) {

		List<OccProfile> objs = jlist.getSelectedValuesList();

		if (objs.isEmpty())
			return false;
		else {
			domain.removeAll(objs);
			loadList(domain, jlist);
		}

		return true;
	}

	/**
	 * Hiding is refused when the user cancels the save prompt, so the dialog stays open. Showing
	 * fills the predefined combo box before the dialog appears.
	 */
	public void setVisible(boolean visible) {
		if (!visible) {
			if (!checkSaveNewLib())
				return;
		} else
			init();

		super.setVisible(visible);
	}

	private void init() {

		// Populate the predefined library combo box
		MerlinApp.getApp().beginWaitCursor();
		loadPredefinedLibraries();
		MerlinApp.getApp().endWaitCursor();
	}

	/**
	 * Adds each regular file whose name ends in plib to the combo box, install folder first and
	 * then app data, then the custom entry. A missing folder makes listFiles return null, which
	 * processFiles skips.
	 */
	private void loadPredefinedLibraries() {

		File[] installFolderFiles = (new File(d_predefinedLibInstallPath)).listFiles();
		File[] appDataFiles = (new File(d_predefinedLibAppDataPath)).listFiles();

		Consumer<File[]> processFiles = files -> {

			if (files == null)
				return;

			for (File f : files) {
				if (f.isFile() && f.getName().endsWith(libExtension))
					d_predefinedCb.add(f.getName());
			}
		};

		processFiles.accept(installFolderFiles); 
		processFiles.accept(appDataFiles); 
		
		d_predefinedCb.add(CUSTOM_LIB);
		// Listening is on here, so if the combo box reports this as a selection, listenToCbChanges
		// treats it like a user choice and reloads the last custom library from the preferences.
		d_predefinedCb.setSelectedItem(CUSTOM_LIB);
	}
	

	

}
