package eltabex.gui.actions;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.Predicate;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import eltabex.Accelerators;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.DepUtil;
import eltabex.domain.dependencies.Dependency;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.tasks.FilterGeomTask;
import eltabex.domain.tasks.InsertAdditionalRecordsTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.domain.tasks.SetEnabledSomeObjsTask;
import eltabex.domain.tasks.ShowSomeGeomTask;
import eltabex.gui.LibraryDlg;
import eltabex.gui.SimulationPropertiesDlg;
import eltabex.gui.tasks.SimulationTask;
import eltabex.io.PyroDataContainer;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSParseException;
import eltabex.io.fds.FDSParseResult;
import eltabex.io.fds.FDSParser;
import eltabex.io.fds.FDSRenderer;
import eltabex.treeview.TVEntryPoint;
import eltabex.treeview.TVEntryPoints;
import melvotra.gui.Application;
import melvotra.gui.guiAction;
import melvotra.gui.guiDialog;
import melvotra.gui.guiExceptionError;
import melvotra.gui.guiFileChooser;
import melvotra.gui.guiUtil;
import melvotra.io.ExampleFileFilter;
import melvotra.util.CompositeTask;
import melvotra.util.EmptyTask;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.Task;
import melvotra.util.theUtil;

public class Actions {

	public static DataFlavor PYRO_DATA_FLAVOR = new DataFlavor(PyroDataContainer.class,"Mixed EltaBex Data");
	public static DataFlavor FDS_DATA_FLAVOR = DataFlavor.stringFlavor;

	public static class PasteReactionCommand {
		public final List<Reaction> prevActives;
		public final List<Reaction> newActives;
		
		public PasteReactionCommand(List<Reaction> prevActives,List<Reaction> newActives) {
			this.prevActives = prevActives;
			this.newActives = newActives;
		}
	}
	
	
	public static class PasteCommand {
		public final static int OVERWRITE = 0;
		public final static int SUBSTITUTE = 1;
		public final static int RENAME = 2;
		
		public final int command;
		public final Object pasteLoc;
		public final Object param;

		public PasteCommand(int command,Object pasteLoc,Object param) {
			this.command = command;
			this.pasteLoc = pasteLoc;
			this.param = param;
		}
		
	}
	
	public interface IPasteCallback {

		PasteOverwrite getReplaceModelObject(IPyroObject existing,IPyroObject pasted) throws CancellationException;
		Object getPasteLocation(PyroMod mod,Object obj);
		List<Reaction> getActiveReactions(Collection<Reaction> reactions,Map<Reaction,PasteCommand> pasteCommands,List<Reaction> activeReactions) throws CancellationException;
	
	}
	
	
    public static void editSimulationProperties() {
		SimulationPropertiesDlg dlg = new SimulationPropertiesDlg(Application.getApp().getMainFrame());
		if (dlg.doModal()==1) {
			PyroMod mediator = ((EltaBex)Application.getApp()).getMediator();
			Task tsk = new SimulationTask(mediator,dlg);
			mediator.getTaskManager().exec(tsk,Intl.intl("Edit Sim Params"));
		}
    }
    
	private static class EditLibAction extends guiAction {

		private static final long serialVersionUID = -8900685277728987112L;

		public EditLibAction() {
			super(Intl.intl("Edit Libraries..."),createIcon(null));
			putValue(SHORT_DESCRIPTION,Intl.intl("Edit Libraries"));
		}
		
		public void actionPerformed(ActionEvent e) {
			EltaBex pySim = EltaBex.getApp();
			guiDialog dlg = new LibraryDlg(pySim.getMainFrame(),null);
			dlg.doModal();
		}
		
	}
	
	
    public static File exportToFile(Component parentComp,File defaultFile,PyroMod container,Collection<? extends IPyroObject> objsToExport,String parentPathPref) {
    	EltaBex pySim = EltaBex.getApp();
		File selectedFile = getValidLibraryFileFromUser(parentComp,defaultFile,parentPathPref);
		if (selectedFile==null) {
			return null;
		} else if (parentPathPref!=null) {
			EltaBex.getApp().setLastDir(parentPathPref,selectedFile);
		}
		
		// The wait cursor must be ended on both paths. Only IOException is caught, so any other
		// exception leaves the wait cursor on.
		pySim.beginWaitCursor();
	
		try {
			FDSRenderer writer = FDS.newRenderer(container,EltaBex.getApp().getFDSRenderProps(),FDSRenderer.RENDER_ORIGIN.DEFAULT);
			writer.renderFile(selectedFile,objsToExport);
		} catch (IOException e) {
			JOptionPane.showMessageDialog(parentComp,Intl.intl("The library file could not be written."),
										   Intl.intl("Error"),JOptionPane.ERROR_MESSAGE);
			pySim.endWaitCursor();
			return null;
		}
	
		pySim.endWaitCursor();
		return selectedFile;
    }
	

	private static File getValidLibraryFileFromUser(Component parentComp,File defaultFile,String parentPathPref) {
		// Library database files are never offered as the export target; an untitled file in the
		// same folder is suggested in their place.
		if (defaultFile==null) {
			defaultFile = new File("untitled.fds");
		} else if (defaultFile.getName().equals("database3.data") ||
				   defaultFile.getName().equals("database4.data")) {
			defaultFile = new File(defaultFile.getParent(),"untitled.fds");
		}
		
		ExampleFileFilter filter = new ExampleFileFilter("fds","Database File");
		guiFileChooser chooser = new guiFileChooser(filter);
		chooser.setAcceptAllFileFilterUsed(true);
		// The remembered directory is used only for an existing default file when a preference key
		// is given. The null test is never true here, because defaultFile was set above.
		if (defaultFile==null || (defaultFile.exists() && parentPathPref!=null)) {
			chooser.setCurrentDirectory(((EltaBex)Application.getApp()).getLastDir(parentPathPref));
		}
		chooser.setSelectedFile(defaultFile);
		chooser.setFileFilter(filter);
		
		int selection = chooser.showSaveDialog(parentComp);
		if (selection!=JFileChooser.APPROVE_OPTION) {
			return null;
		}
		File selectedFile = chooser.getSelectedFile();
		// An empty file is created right away, so an unwritable location is reported before any
		// rendering begins.
		if (!selectedFile.exists()) { // if the file does not exist
			try { // create the file
				selectedFile.createNewFile(); // and create it, as it didn't exist
			} catch (IOException e) { // the file could not be created
				// inform the user that the file could not be written
				JOptionPane.showMessageDialog(parentComp,
										Intl.intl("The library file could not be written."),
										Intl.intl("Error"),
										JOptionPane.ERROR_MESSAGE);
				// return, as there was an error.
				return null;
			}
		}
		return selectedFile;
	}



	public static boolean isObjectInUse(PyroMod pyroMod,final Collection<IPyroObject> objs,DepSnapshot deps) {
		// With a null snapshot, the model's current dependencies are used.
		if (deps==null) {
			deps = pyroMod.getDependencies();
		}

		Set<IPyroObject> total = new IdentityHashSet<IPyroObject>();
		// only enabled direct dependents outside of objs count as uses
		Predicate<Object> filter = new Predicate<Object>() {
			public boolean test(Object o) {
				if (o instanceof IPyroObject) {
					return ((IPyroObject)o).isEnabled() && !objs.contains(o) && o instanceof IDirectDependent;
				} else {
					return false;
				}
			}
		};
		for (IPyroObject obj : objs) {
			deps.findAllDependents(filter,obj,total);
		}
		
		return !total.isEmpty();
	}
    
	private static class ChangeEnabledNodeAction extends guiAction {

		private static final long serialVersionUID = -5664988163492864743L;

		private boolean d_enabled;
		
		public ChangeEnabledNodeAction(String actionName,boolean enabled) {
			super(actionName);
			d_enabled = enabled;
		}

		protected Collection<IPyroObject> getSelection() {
			PyroMod mediator = ((EltaBex)Application.getApp()).getMediator();
			Predicate<IPyroObject> nonComposite = new Hierarchy.CompositeFilter<IPyroObject>();
			Predicate<IPyroObject> nonReactionEnabled = new Predicate<IPyroObject>() {
				public boolean test(IPyroObject o) {
					// Reactions are excluded from this action, and only objects whose state
					// actually differs from the target are selected, so the action is disabled
					// when there is nothing to change.
					return !(o instanceof Reaction) && o.isEnabled()!=d_enabled;
				}
			};
			Predicate<IPyroObject> filter = nonComposite.and(nonReactionEnabled);
			return mediator.getSelectionModel().flatten(IPyroObject.class,filter);
		}

		public void updateState() {
			Collection<IPyroObject> selObjs = getSelection();
			boolean enabled = !selObjs.isEmpty();
			setEnabled(enabled);
		}

		private void enable(PyroMod pyroMod,Collection<IPyroObject> selObjs) {
			// determine the objects that objs depends on
			DepSnapshot dp = new DepSnapshot();
			for (IPyroObject obj : selObjs) {
				dp.takeSnapshot(obj);
			}
			// The selected objects' own mappings are removed, so that dependencies among them do
			// not count as additional objects to enable.
			dp.removeMappings(selObjs);
			Set<IPyroObject> allDepOns = dp.getAllDependedOn();
			// remove all that are enabled
			Predicate<IPyroObject> filter = new Predicate<IPyroObject>() {
				public boolean test(IPyroObject o) {
					return !o.isEnabled();
				}
			};
			Collection<IPyroObject> disabledDepOns = theUtil.filter(allDepOns,
																    IPyroObject.class,
																    filter);
			// A LinkedHashSet keeps the selection order and drops any duplicates added from the
			// dependencies.
			Collection<IPyroObject> enableObjs = new LinkedHashSet<IPyroObject>(selObjs);
			boolean goForEnable = disabledDepOns.isEmpty();
			if (!goForEnable) { // yes, there are some necessary dependencies
				// confirm
				String msg = String.format(Intl.intl("Enable %s additional object(s)?"),disabledDepOns.size());
				int choice = JOptionPane.showConfirmDialog(EltaBex.getApp().getMainFrame(),
						 							msg,
													Intl.intl("Enable Dependencies"),
													JOptionPane.OK_CANCEL_OPTION);
				// Cancel or closing the dialog enables nothing at all; a partial enable is never
				// done.
				if (choice==JOptionPane.YES_OPTION) {
					goForEnable = true;
					enableObjs.addAll(disabledDepOns);
				}
			}
			if (goForEnable) {
				Task tsk = new SetEnabledSomeObjsTask(pyroMod,enableObjs,true);
				pyroMod.getTaskManager().exec(tsk,getName());
			}
		}
		
		private void disable(PyroMod pyroMod,Collection<IPyroObject> selObjs) {
			// An object may be disabled only when no enabled direct dependent outside the
			// selection uses it. Otherwise the whole request is refused.
			if (!isObjectInUse(pyroMod,selObjs,null)) {
				Task tsk = new SetEnabledSomeObjsTask(pyroMod,selObjs,false);
				pyroMod.getTaskManager().exec(tsk,getName());
			} else { // someone is using us. :/ Inform the user.
				String msg = null;
				if (selObjs.size()<=1) {
					msg = Intl.intl("The selected object is in use.");
				} else {
					msg = Intl.intl("One or more of the selected objects is in use.");
				}
				JOptionPane.showMessageDialog(EltaBex.getApp().getMainFrame(),
											   msg,Intl.intl("Error: In Use"),
											   JOptionPane.ERROR_MESSAGE);
			}
		}
		
		public void actionPerformed(ActionEvent e) {
			// get the reference to the model, then get all objs that are enabled/disabled, depending on preference
			PyroMod mediator = ((EltaBex)Application.getApp()).getMediator();
			// Updates are paused while the task runs and resumed afterwards. An exception in
			// between would leave them paused.
			mediator.pauseUpdates();

			Collection<IPyroObject> selObjs = getSelection();
			
			if (d_enabled) { // we enable.  Call enable procedure
				enable(mediator,selObjs);
			} else {
				disable(mediator,selObjs);
			}
			mediator.resumeUpdates();
		}
		
	}



	private static class HideNodeAction extends guiAction {
		
		private static final long serialVersionUID = -121363112383909202L;

		public HideNodeAction() {
			super(Intl.intl("Hide Object(s)"));
			putValue(guiAction.ACCELERATOR_KEY,Accelerators.HIDE);
		}
		
		public void actionPerformed(ActionEvent e) {
			PyroMod mediator = ((EltaBex)Application.getApp()).getMediator();
			Task tsk = new ShowSomeGeomTask(mediator,
											mediator.getSelectionModel().flatten(IPyroGeomSrc.class),
											false);
			mediator.getTaskManager().exec(tsk,getName());
		}

	}


	private static class HideUnselectedNodeAction extends guiAction {

		private static final long serialVersionUID = 2847617481608042700L;

		public HideUnselectedNodeAction() {
			super(Intl.intl("Filter Object(s)"));
			putValue(guiAction.ACCELERATOR_KEY,Accelerators.FILTER);
		}
		
		public void actionPerformed(ActionEvent e) {
			PyroMod mediator = ((EltaBex)Application.getApp()).getMediator();
			Task tsk = new FilterGeomTask(mediator,mediator.getSelectionModel().flatten(IPyroGeomSrc.class));
			mediator.getTaskManager().exec(tsk,getName());
		}

	}



	public static PyroDataContainer getClipboardObjects(Transferable contents,PyroMod destMod) {
		PyroDataContainer data = null;
		try {
			// Returns null when the contents cannot be read, are from another version, or are
			// unparsable text. Errors are reported to the user here, not thrown.
			data = (PyroDataContainer)contents.getTransferData(PYRO_DATA_FLAVOR);
			try {
				if (!data.isCurrentVersion()) {
					data = null;
					JOptionPane.showMessageDialog(EltaBex.getApp().getMainFrame(),
							  Intl.intl("Cannot paste between dissimilar versions of EltaBex."),
							  Intl.intl("Paste Error"),
							  JOptionPane.WARNING_MESSAGE);
				}
			} catch (Exception e) {
				data = null;
				JOptionPane.showMessageDialog(EltaBex.getApp().getMainFrame(),
											  Intl.intl("Cannot paste between dissimilar versions of EltaBex."),
											  Intl.intl("Paste Error"),
											  JOptionPane.WARNING_MESSAGE);
			}
		} catch (IOException ioe) {
			Application.getApp().error(new guiExceptionError(ioe));
		} catch (UnsupportedFlavorException udfe) { // fall back to parsing the clipboard as FDS text
			try {
				String clipboardText = (String)contents.getTransferData(FDS_DATA_FLAVOR);
				PyroMod emptyTempMod = new PyroMod();
				FDSParser file = FDS.newParser(6);
				FDSParseResult result = file.parseBuffer(clipboardText,emptyTempMod,destMod);
				// The result is kept if the parse produced objects, or if showWarnings(false)
				// returns true, even when nothing was extracted. Otherwise the user hears a beep
				// and null is returned.
				if (result.warningReport.showWarnings(false) || !result.extractedObjs.isEmpty()) {
					String unprocessed = emptyTempMod.getUnprocessedRecords();
					data = new PyroDataContainer(result.extractedObjs,unprocessed);
				} else {
					Toolkit.getDefaultToolkit().beep();
					return null;
				}
			} catch (IOException ioe) {
				Application.getApp().error(new guiExceptionError(ioe));
			} catch (UnsupportedFlavorException udfe2) {
				Toolkit.getDefaultToolkit().beep();
			} catch (FDSParseException rfe) {
				Application.getApp().error(new guiExceptionError(rfe));
			}
		}
		return data;
	}

	
	private static class PasteAction extends guiAction {

		private static final long serialVersionUID = -8752980443667274078L;
		private static final ImageIcon ICON = createIcon("melvotra/gui/graphics/Paste16.gif");

		public PasteAction() {
			super(Intl.intl("Paste"),ICON);
			putValue(guiAction.ACCELERATOR_KEY,Accelerators.PASTE);
			putValue(SHORT_DESCRIPTION,Intl.intl("Paste"));
		}
		
		public void actionPerformed(ActionEvent e) {
			Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
			PyroMod mediator = EltaBex.getApp().getMediator();
			Application.getApp().beginWaitCursor();
			try {
				doPaste(mediator,clip,new UIPasteCallback(mediator));	
			} catch (CancellationException e1) {
				/// canceled. do nothing.
			} finally {
				Application.getApp().endWaitCursor();
			}
		}

	}



	public static void doTransfer(PyroMod srcDomain,PyroMod dstDomain,Collection<? extends IPyroObject> objs) throws IOException {
		try {
			IPasteCallback callback = new UIPasteCallback(dstDomain);
			// the serial copy needs a serializable collection
			if (!(objs instanceof Serializable)) {
				objs = new ArrayList<IPyroObject>(objs);
			}
			Collection<? extends IPyroObject> copiedObjs = theUtil.serialCopy(objs);
			pasteObjects(dstDomain,copiedObjs,"",callback);
		} catch (CancellationException e) {
			// in this case, we canceled our operation.  Do nothing
		}
	}


	public static void doPaste(PyroMod destContainer,Clipboard clipboard,IPasteCallback org) {
		try {
			PyroDataContainer data = getClipboardObjects(clipboard.getContents(EltaBex.getApp()),destContainer);
			if (data!=null) {
				pasteObjects(destContainer,data.getObjects(),data.getUnprocessedRecords(),org);
			}	
		} catch (CancellationException e) {
			
			return; // it's ok, we're done
		} catch (IllegalStateException e) { // the clipboard could not be accessed
			guiUtil.showError(EltaBex.getApp(),Intl.intl("Clipboard Unavailable."),Intl.intl("The clipboard is unavailable."),e);
		}
	}

	

	public static void pasteObjects(PyroMod destContainer,Collection<? extends IPyroObject> pasteObjs,String unprocessedRecords,IPasteCallback pasteCallback) {
		// Option 1 is passed so that the pasted objects end up selected.
		Task paste = taskPasteObjects(destContainer,pasteObjs,unprocessedRecords,1,pasteCallback).task;
		// Pasting into a model with no geometry sets option bit 2, so the camera can be reset to
		// frame the pasted objects.
		boolean resetCamera = destContainer.getAllGeom().isEmpty();
		// The value 2 here is passed to the task manager's exec, which is separate from the insert
		// option bits.
		int options = (resetCamera?2:0);
		destContainer.getTaskManager().exec(paste,Intl.intl("Paste"),options);
	}


	public static PasteInfo taskPasteObjects(PyroMod destContainer,Collection<? extends IPyroObject> pasteObjs,String unprocessedRecords, int options, IPasteCallback pasteCallback) {		
		PasteInfo insertTask = taskInsertObjects(destContainer,pasteObjs,pasteCallback,options);
		CompositeTask paste = new CompositeTask(destContainer);
		paste.addTask(insertTask.task);
		paste.addTask(new InsertAdditionalRecordsTask(destContainer,unprocessedRecords));
		return new PasteInfo(paste,insertTask.commands);
	}

	public static class PasteInfo {
		public final Task task;
		public final Map<IPyroObject,PasteCommand> commands;
		
		public PasteInfo(Task task,Map<IPyroObject,PasteCommand> commands) {
			this.task = task;
			this.commands = commands;
		}
	}

	/**
	 * True only when every bit of option is set in options. For example, options 3 tests true for
	 * option 1 and for option 2, but false for option 4.
	 */
	private static boolean test(int options,int option) {
		return (options & option)==option;
	}
	
	public static PasteInfo taskInsertObjects(PyroMod mod,Collection<? extends IPyroObject> pasteObjs,IPasteCallback pasteCallback,int options) { 
		// An empty paste returns a no-op task and an empty command map, without asking the
		// callback anything.
		if (pasteObjs.isEmpty()) {
			return new PasteInfo(EmptyTask.INSTANCE,Collections.<IPyroObject,PasteCommand>emptyMap());
		}
		// collect the dependencies of the pasted objects
		DepSnapshot ds = new DepSnapshot();
		for (IPyroObject obj : pasteObjs) {
			ds.takeSnapshot(obj);
		}
		// objects the pasted ones depend on are inserted implicitly
		Set<IPyroObject> implicitInserts = ds.getAllDependedOn();
		// create a command for each item being inserted, to place it in the proper location
		Map<IPyroObject,PasteCommand> pasteCommands = new LinkedIdentityHashMap<IPyroObject,PasteCommand>();
		// the option bits decide whether equal existing objects are kept
		boolean explicitKeepExisting = test(options,2);
		// Implicit inserts keep an equal existing object unless bit 4 is set, while explicit
		// pastes keep one only when bit 2 is set. The defaults are opposite because dependencies
		// pulled in by a paste should normally reuse what the model already has.
		boolean implicitKeepExisting = !test(options,4);
		queueInsertTasks(mod,pasteObjs,explicitKeepExisting,pasteCallback,pasteCommands);
		// Explicit objects are queued before implicit ones, so if an object is both pasted and
		// depended on, the explicit entry is created first.
		queueInsertTasks(mod,implicitInserts,implicitKeepExisting,pasteCallback,pasteCommands);
		PasteReactionCommand pasteCommandReac = queueSetReactionTask(mod,pasteCommands,pasteCallback);
		Task task = convertInsertCommandsToTask(ds,mod,pasteCommands);
		Task reacTask = convertReactionSelectionToTask(pasteCommandReac,mod);
		CompositeTask<PyroMod> taskQueue = new CompositeTask<PyroMod>(mod);
		taskQueue.addTask(task);
		taskQueue.addTask(reacTask);
		
		// Option bit 1 wraps the whole queue in a selection task. Substituted objects are left out
		// of the selection because they are never inserted.
		if (test(options,1)) {
			Deque<IPyroObject> objsNoSubs = new ArrayDeque<IPyroObject>();
			for (Map.Entry<IPyroObject,PasteCommand> entry : pasteCommands.entrySet()) {
				if (entry.getValue().command!=PasteCommand.SUBSTITUTE) {
					objsNoSubs.add(entry.getKey());
				}
			}
			SelectTask wrapper = new SelectTask(mod,objsNoSubs);
			wrapper.addTask(taskQueue);
			task = wrapper;
		}
		
		return new PasteInfo(task,pasteCommands);
	}
	
	private static Task convertInsertCommandsToTask(DepSnapshot ds,PyroMod mod,Map<IPyroObject,PasteCommand> pasteCommands) {
		CompositeTask<PyroMod> insertQueue = new CompositeTask<PyroMod>(mod);
		// Substitutions are rewired before any insert runs, so that no dependent is inserted still
		// pointing at a pasted object that will never be added.
		for (IPyroObject dependedOn : ds.getAllDependedOn()) {
			PasteCommand deppc = pasteCommands.get(dependedOn);
			if (deppc!=null && deppc.command==PasteCommand.SUBSTITUTE) {
				// hook up all dependents to the substitute
				for (Dependency dep : ds.getDependents(dependedOn)) {
					insertQueue.addTask(DepUtil.getReplacementTask(ds,dep.source,dependedOn,(IPyroObject)deppc.param));
				}
			}
		}
		
		DepSnapshot insertDeps = mod.getDependencies();
		List<Task> renameTasks = new ArrayList<Task>(); // get then insert tasks.
		for (Map.Entry<IPyroObject,PasteCommand> entry : pasteCommands.entrySet()) {
			IPyroObject obj = entry.getKey();
			PasteCommand pc = entry.getValue();
			// SUBSTITUTE entries fall through the switch with no insert task, because the
			// substitute already exists in the model and was hooked up above.
			switch (pc.command) {
				case PasteCommand.OVERWRITE:
					TVEntryPoint ep = TVEntryPoints.ep(pc.pasteLoc);
					IPyroObject repl = (IPyroObject)pc.param;
					insertQueue.addTask(ep.paste(mod,pc.pasteLoc,obj,repl,TVEntryPoint.ConflictResolution.OVERWRITE_EXISTING,insertDeps));
					continue;
				case PasteCommand.RENAME:
					ep = TVEntryPoints.ep(pc.pasteLoc);
					repl = (IPyroObject)pc.param;
					renameTasks.add(ep.paste(mod,pc.pasteLoc,obj,repl,TVEntryPoint.ConflictResolution.RENAME_NEW,insertDeps));
					continue;
			}
		}
		
		// rename tasks are queued after all other inserts
		for (Task renameTask : renameTasks) {
			insertQueue.addTask(renameTask);
		}
		return insertQueue;
	}
	
	private static Task convertReactionSelectionToTask(PasteReactionCommand cmd,PyroMod mod) {
		return mod.getReactions().taskSetActiveReactions(cmd.newActives);
	}
	

}
