package eltabex.gui.actions;
import static eltabex.Intl.intl;

import java.awt.event.ActionEvent;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Composite;
import eltabex.domain.ExSpec;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.SimParams;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.devices.IDevice;
import eltabex.domain.geom.AFDSObject;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.hvac.IHvacGeomComp;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.domain.tasks.AddAutoRenameTask;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.domain.tasks.SetForceWriteTask;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.devices.DevcEditorFactory;
import eltabex.gui.devices.DeviceDlg;
import eltabex.gui.devices.IDevcEditor;
import melvotra.gui.guiAction;
import melvotra.util.AOneTimeTask;
import melvotra.util.AUndoableTask;
import melvotra.util.CompositeTask;
import melvotra.util.EmptyTask;
import melvotra.util.IFilteredCollection;
import melvotra.util.IdentityHashSet;
import melvotra.util.NameGenerator;
import melvotra.util.Task;
import melvotra.util.theUtil;

/**
 *
 * Container class for actions.
 * 
 */
public class Actions 
{


	private static class ClearReactionAction extends guiAction {
		private static final long serialVersionUID = 2848291704782496755L;

		public ClearReactionAction() {
			super(intl("Set Reaction Inactive"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			PyroMod pyMod = EltaBex.getApp().getMediator();

			Collection<Reaction> selReacs = pyMod.getSelectionModel().getSelected(Reaction.class);

			// Only a single selected reaction is acted on. Zero or several selected does nothing.
			if (selReacs.size() != 1) {
				return;
			}


			Task tsk = pyMod.getReactions().taskClearActiveReaction(selReacs.iterator().next());

			pyMod.getTaskManager().exec(tsk, intl("Set Reaction Inactive"));
		}
	}


	private static class SetBackgroundSpecAction extends guiAction {
		private static final long serialVersionUID = 1L;

		public SetBackgroundSpecAction() {
			super(intl("Set as Background Species"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			PyroMod pyMod = EltaBex.getApp().getMediator();

			Collection<ExSpec> selSpecs = pyMod.getSelectionModel().getSelected(ExSpec.class);

			if (selSpecs.size() != 1) {
				// do nothing
				return;
			}

			Task t = pyMod.getExSpecList().taskSetBackgroundSpecies(selSpecs.iterator().next());

			pyMod.getTaskManager().exec(t, intl("Set Background Species"));
		}
	}



	private static class ClearBackgroundSpecAction extends guiAction {
		private static final long serialVersionUID = 1L;


		public ClearBackgroundSpecAction() {
			super(intl("Set Species as Non-Background"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			PyroMod pyMod = EltaBex.getApp().getMediator();

			// Passing null clears the background species and does not pick another one.
			Task t = pyMod.getExSpecList().taskSetBackgroundSpecies(null);

			pyMod.getTaskManager().exec(t, getName());
		}
	}


	private static class SetAsDefaultSurfAction extends guiAction {
		private static final long serialVersionUID = 7406551533016012983L;


		public SetAsDefaultSurfAction() {
			super(intl("Set as the Default Surface"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			PyroMod pyMod = EltaBex.getApp().getMediator();

			SimParams.Misc misc = pyMod.getSimParams().getMisc();

			Collection<Surface> selSurfs = pyMod.getSelectionModel().getSelected(Surface.class);

			// Exactly one surface must be selected. The default cannot be set from a multiple
			// selection.
			if (selSurfs.size() != 1) {
				// do nothing
				return;
			}

			Surface selSurf = selSurfs.iterator().next();

			// Run
			pyMod.getTaskManager().exec(misc.taskSetSurfDefault(selSurf), intl("Set Default Surface"));
		}
	}
	
	
	
	private static abstract class AForceToWriteAction extends guiAction {
		private static final long serialVersionUID = 5798507937509893201L;

		public AForceToWriteAction(String name) {
			super(name);
		}
		
		public void actionPerformed(ActionEvent e) {
			EltaBex app = EltaBex.getApp();
			PyroMod mod = app.getMediator();
			
			app.beginWaitCursor();
			
			Collection<NamedPyroObject> sel = getSelection(mod);
			NamedPyroObject[] objs = new NamedPyroObject[sel.size()];
			sel.toArray(objs);
			
			mod.getTaskManager().exec(
					new SetForceWriteTask(getEnabled(), objs),
					"Set Force Write");
			
			app.endWaitCursor();
		}
		
		private Collection<NamedPyroObject> getSelection(PyroMod mod) {
			return mod.getSelectionModel().getSelected(NamedPyroObject.class);
		}
		
		
		/** Specifies the value to set force-write to. */
		abstract boolean getEnabled();
		
		
		
		public void updateState(PyroMod mod) {
			Collection<NamedPyroObject> selObjs = getSelection(mod);
			
			boolean shouldEnable = false;
			
			for (NamedPyroObject obj : selObjs) {
				// The action is enabled only when at least one eligible object would actually
				// change state.
				if (obj.isForceWrite() != getEnabled()) {
					// Predefined surfaces, FDS geometry objects and composites never count toward
					// enabling the action, even if their flag differs.
					if (!(obj instanceof Surface && ((Surface) obj).isPredefined())
						&& !(obj instanceof AFDSObject)
						&& !(obj instanceof Composite)
					) {
						shouldEnable = true;
						break;
					}
				}
			}
			
			setEnabled(shouldEnable);
		}
		
	}

	
	private static class EnableForceToWriteAction extends AForceToWriteAction {
		private static final long serialVersionUID = 2883115053592738359L;

		public EnableForceToWriteAction() {
			super(intl("Enable Always Write"));
		}
		

		@Override
		boolean getEnabled() {
			return true;
		}
	}
	
	private static class DisableForceToWriteAction extends AForceToWriteAction {
		private static final long serialVersionUID = 7970169758889109186L;

		public DisableForceToWriteAction() {
			super(intl("Disable Always Write"));
		}
		

		@Override
		boolean getEnabled() {
			return false;
		}
	}
	
	
	
	
	
	private static class SelectHvacNetwork extends guiAction {
		private static final long serialVersionUID = 6100450032999815574L;

		public SelectHvacNetwork() {
			super(intl("Select HVAC Network"));
			putValue(SHORT_DESCRIPTION, intl("Select the entire HVAC network containing the selected objects."));
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			EltaBex app = EltaBex.getApp();
			PyroMod mod = app.getMediator();
			
			app.beginWaitCursor();
			
			Collection<IPyroObject> sel = getSelection(app.getMediator());
			
			// Breadth-first search. Can search both ways over any link
			
			// links to all components and vents in the network
			Map<IPyroObject, Collection<IPyroObject>> implicitLinks =
					new IdentityHashMap<IPyroObject, Collection<IPyroObject>>();
			
			final Function<IPyroObject, Collection<IPyroObject>> listMaker =
					(node) -> { return new ArrayList<IPyroObject>(); };
			
			// get all implicit links
			for (HvacDuct duct : mod.getObstructions().flatten(HvacDuct.class)) {
				for (HvacNode node : duct.getNodes()) {
					if (node != null) {
						// Reverse link from node to duct: a selected node can reach the ducts that
						// end at it, since the node itself does not expose them. A duct listing
						// the same node at both ends adds the duct twice, which the closed set
						// later absorbs.
						Collection<IPyroObject> ducts = implicitLinks.computeIfAbsent(node, listMaker);
						ducts.add(duct);
					}
				}
			}
			
			for (HvacNode node : mod.getObstructions().flatten(HvacNode.class)) {
				// Reverse link from vent to the VENT node bound to it, so selecting only a vent
				// still finds its node and the network beyond.
				if (node.getNodeType() == HvacNode.NodeType.VENT && node.getVent() != null) {
					Collection<IPyroObject> nodes = implicitLinks.computeIfAbsent(node.getVent(), listMaker);
					nodes.add(node);
				}
			}
			
			
			List<IPyroObject> result = new ArrayList<IPyroObject>();
			
			// The open queue and the closed set are both seeded with the whole selection, so every
			// selected object lands in the result exactly once even when objects are linked to
			// each other.
			Deque<IPyroObject> open = new ArrayDeque<IPyroObject>(sel);
			// Identity semantics matter here: two distinct domain objects that compare equal must
			// still both be visited, and equals overrides cannot merge them.
			Set<IPyroObject> closed = new IdentityHashSet<IPyroObject>(sel);
			
			while (!open.isEmpty()) {
				IPyroObject comp = open.removeFirst();
				result.add(comp);
				
				// Objects with no reverse links (for example a duct, or a vent no node points to)
				// fall back to an empty list, so only the forward links below extend the search
				// from them.
				for (IPyroObject obj : implicitLinks.getOrDefault(comp, Collections.<IPyroObject>emptyList())) {
					// Set.add returns false for an object already seen, which keeps the search
					// from looping around cycles in the duct network.
					if (closed.add(obj)) {
						open.addLast(obj);
					}
				}
				
				// Forward links: a VENT node reaches its vent and a duct reaches its non-null end
				// nodes. Together with the reverse links, the graph can be walked in both
				// directions.
				if (comp instanceof HvacNode) {
					HvacNode node = (HvacNode) comp;
					
					if (node.getNodeType() == HvacNode.NodeType.VENT) {
						Vent vent = node.getVent();
						if (vent != null && closed.add(vent)) {
							open.addLast(vent);
						}
					}
				} else if (comp instanceof HvacDuct) {
					HvacDuct duct = (HvacDuct) comp;
					
					for (HvacNode node : duct.getNodes()) {
						if (node != null) {
							if (closed.add(node)) {
								open.addLast(node);
							}
						}
					}
				}
			}
			
			mod.getTaskManager().exec(
					new SelectTask(mod, result),
					intl("Select HVAC Network"));
			
			app.endWaitCursor();
			
			String msg =
					result.isEmpty() 
					? intl("No objects selected")
					: String.format(intl("%d objects selected"), result.size());
			
			JOptionPane.showMessageDialog(app.getActiveFrame(), msg);
		}
		
		public void updateState(PyroMod mod) {
			boolean enabled = !getSelection(mod).isEmpty();
			setEnabled(enabled);
		}
		
		private Collection<IPyroObject> getSelection(PyroMod mod) {
			// Only HVAC geometry components and vents with the predefined HVAC surface can start a
			// search. Ordinary vents never seed the network.
			return mod.getSelectionModel().flatten(IPyroObject.class,
					(obj) -> { return obj instanceof IHvacGeomComp
							|| (obj instanceof Vent && ((Vent) obj).getSurface().isPredefined(PredefSurf.HVAC)); });
		}
		
	}
	


	private static class NewDeviceAction<T extends IDevice> extends guiAction {
		private static final long serialVersionUID = -2753847817063318197L;

		private final Class<T> d_class;
		private final Function<PyroMod, ? extends IDevcEditor<T>> d_editor;

		public NewDeviceAction(String title, Class<T> type, int hvacType) {
			this(title, type, null, hvacType);
		}

		public NewDeviceAction(String title, Class<T> type, Icon icon, int hvacType) {
			this(title, type, icon, (mod) -> {
				IDevcEditor<T> editor = DevcEditorFactory.create(mod, type, IDevcEditor.Mode.CREATE, hvacType);
				return editor;
			});
		}

		public NewDeviceAction(String title, Class<T> type, Icon icon, Function<PyroMod, ? extends IDevcEditor<T>> editor) {
			super(title, icon);

			d_class = type;
			d_editor = editor;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			EltaBex pySim = EltaBex.getApp();
			PyroMod pyMod = pySim.getMediator();

			DeviceDlg<T> dlg = newDevcDlg(d_class, d_editor);
			// No editor was available for this type, so the action does nothing.
			if (dlg == null) return;
			
			if (dlg.doModal() == 1) {
				// Saving into null yields a new device instance, not an edit of an existing one.
				T obj = dlg.save(null);

				// Add the device and select it as well
				SelectTask wrapper = new SelectTask(pyMod, obj);

				wrapper.addTask(new AddTask<>(pyMod.getDevices(), obj));

				pyMod.getTaskManager().exec(wrapper, intl("New Device"));
			}
		}
	}


	private static <T extends IDevice> DeviceDlg<T> newDevcDlg(Class<T> type, Function<PyroMod, ? extends IDevcEditor<T>> edFactory)
	{
		EltaBex pySim = EltaBex.getApp();
		PyroMod pyMod = pySim.getMediator();

		IDevcEditor<T> editor = edFactory.apply(pyMod);

		if (editor == null) {
			System.err.println("No device editor for " + type);
			return null;
		}

		return new DeviceDlg<>(pySim.getActiveFrame(), pyMod, type, editor);
	}


	public static <T extends IDevice> void editDevice(T devc, int hvacType)
	{
		// The runtime class is used as T, so the editor is created for the device's concrete type
		// and not for the declared type.
		DeviceDlg<T> dlg = newDevcDlg((Class<T>) devc.getClass(), (mod) -> {
			IDevcEditor<T> editor = DevcEditorFactory.create(mod, (Class<T>) devc.getClass(), IDevcEditor.Mode.EDIT, hvacType);
			return editor;
		});
		
		// A null dialog means no editor exists for this device type. The reason is already printed
		// to stderr.
		if (dlg == null) return;

		EltaBex pySim = EltaBex.getApp();
		PyroMod pyMod = pySim.getMediator();


		dlg.load(devc);

		// A result of 1 means the dialog was accepted. Any other result discards the edits without
		// touching the device.
		if (dlg.doModal() == 1) {
			AOneTimeTask t = new AOneTimeTask() {

				@Override
				public void run() {
					// Updates are paused while the dialog writes all fields, so listeners react
					// once to the finished device.
					pyMod.pauseUpdates();
					dlg.save(devc);
					pyMod.resumeUpdates();
				}
			};

			pyMod.getTaskManager().exec(t, intl("Edit Device"));
		}
	}



	private static class EditHvac extends guiAction {
		private static final long serialVersionUID = 7114950057820074299L;

		private static final ImageIcon ICON = PyroGuiUtil.loadEltaBexIcon("hvac_fan16.png");

		public EditHvac() {
			super(intl("Edit HVAC..."), ICON);
			putValue(SHORT_DESCRIPTION, intl("Edit an HVAC Component"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			editHvac(Collections.emptyList());
		}

	}




	private static class AddHvacVentNode extends guiAction {
		private static final long serialVersionUID = 3934500793661271882L;

		public AddHvacVentNode() {
			super(intl("Add HVAC Nodes..."));
			putValue(SHORT_DESCRIPTION, intl("Add an HVAC vent node"));

		}

		@Override
		public void updateEnabled() {
			PyroMod domain = EltaBex.getApp().getMediator();

			setEnabled(!domain.getSelectionModel().flatten(Vent.class).isEmpty());
		}


		@Override
		public void actionPerformed(ActionEvent e) {
			PyroMod domain = EltaBex.getApp().getMediator();

			Collection<Vent> vents = domain.getSelectionModel().flatten(Vent.class);

			if (vents.isEmpty()) return;

			CompositeTask<PyroMod> task = new CompositeTask<>(EltaBex.getApp().getMediator());

			try {
				Task convertTask = uiConvertToHvac(EltaBex.getApp(), domain, vents,
						() -> {
							String msg = intl("Nodes can only be added for HVAC vents. Would you like to\n"
									+ "convert all vents in the selection to compatible vents?");

							int option = JOptionPane.showConfirmDialog(
									EltaBex.getApp().getActiveFrame(),
									msg,
									intl("Convert to HVAC Vents?"),
									JOptionPane.YES_NO_CANCEL_OPTION,
									JOptionPane.QUESTION_MESSAGE);
							
							// Yes converts, No keeps the vents as they are, and Cancel or closing
							// the dialog throws, which the caller catches to abort without running
							// any task.
							if (option == JOptionPane.YES_OPTION)
								return true;
							else if (option == JOptionPane.NO_OPTION)
								return false;
							else {
								// Cancelled
								throw new CancellationException();
							}
						});

				// Identity comparison against the shared empty task means "nothing converted".
				// That happens when every vent was already HVAC, or when the user answered No. In
				// both cases only vents that already carry the HVAC surface get nodes.
				if (convertTask == EmptyTask.INSTANCE) {
					// User wants to leave vents as is. Only add nodes to HVAC vents

					vents = new ArrayList<>(theUtil.filter(vents, new Predicate<Vent>() {
						@Override
						public boolean test(Vent o) {
							return o.getSurface().isPredefined(PredefSurf.HVAC);
						}
					}));
				} else {
					// Need to convert
					task.addTask(convertTask);
				}
			}
			catch (CancellationException exc) {
				// Cancelled
				return;
			}
			
			List<HvacNode> newNodes = new ArrayList<>(vents.size());

			// Pregenerate names
			List<String> nodeNames = domain.getNames(HvacNode.class).generateNames(vents.size());

			// Names are generated up front for the whole batch, so each new node takes a distinct
			// name in iteration order over the vents.
			int m = 0;
			for (Vent vent : vents) {
				String name = nodeNames.get(m++);

				HvacNode newNode = new HvacNode(name);
				newNode.setVent(vent);

				// We'll add the nodes after figuring out the correct obstructions list

				newNodes.add(newNode);
			}

			// New nodes go into the deepest composite shared by all the vents. When that parent is
			// not a composite, they go into the top-level obstructions.
			IPyroObject parentObj = Hierarchy.getCommonParent(vents);

			Composite parent = parentObj instanceof Composite ? (Composite) parentObj : domain.getObstructions();

			// Added after the conversion task in the same composite, so one undo removes the nodes
			// and restores the vent surfaces together.
			task.addTask(new AddAutoRenameTask<>(parent, newNodes));

			// Execute the task
			domain.getTaskManager().exec(task, intl("Add HVAC Vent Nodes"));
		}

	}


	private static Task uiConvertToHvac(EltaBex app, PyroMod domain,
			Collection<? extends Vent> vents,
			Supplier<Boolean> convertAnswer) {

		// Check if all compatible (hvac)
		boolean containsNonHVAC = vents.stream().anyMatch(v -> !v.getSurface().isPredefined(PredefSurf.HVAC));


		// The question is asked only when at least one vent is non-HVAC, so callers never see the
		// prompt for an all-HVAC selection.
		if (containsNonHVAC) {

			// Some are not HVAC - check if they should be converted

			boolean convert = convertAnswer.get();

			Surface hvacSurf = domain.getSurfaceMgr().get(PredefSurf.HVAC);

			if (convert) {
				// Need to convert
				CompositeTask<PyroMod> task = new CompositeTask<>(EltaBex.getApp().getMediator());

				// Convert
				VentSurfSnapshot hvacSnapshot = new VentSurfSnapshot(hvacSurf, null);

				for (Vent vent : vents) {
					// Vents already on the HVAC surface get no task, so undo never touches them.
					if (!vent.getSurface().isPredefined(PredefSurf.HVAC)) {
						task.addTask(new ConvertToHvacTask(vent, hvacSnapshot));
					}
				}

				return task;
			}
		}

		// Nothing to convert
		return EmptyTask.INSTANCE;
	}

	private static class ConvertToHvacTask extends AReplaceRefTask<VentSurfSnapshot> {

		private final Vent d_vent;

		public ConvertToHvacTask(Vent vent, VentSurfSnapshot hvacSnapshot) {
			// The vent's current surface and open properties are captured at construction, before
			// anything runs. Undo restores them through the same set method.
			super(new VentSurfSnapshot(vent), hvacSnapshot);
			d_vent = vent;
		}

		@Override
		protected void set(VentSurfSnapshot obj) {
			obj.apply(d_vent);
		}

	}

	private static class VentSurfSnapshot {
		private final Surface d_surf;
		private final Vent.OpenProps d_openProps;
		
		
		public VentSurfSnapshot(Vent vent) {
			d_surf = vent.getSurface();
			d_openProps = vent.getOpenProps();
		}
		
		
		public VentSurfSnapshot(Surface surf, Vent.OpenProps openProps) {
			d_surf = surf;
			d_openProps = openProps;
		}


		public void apply(Vent vent) {
			vent.setSurface(d_surf);
			vent.setOpenProps(d_openProps);
		}

	}


	private static class ConnectWithHvac extends guiAction {
		private static final long serialVersionUID = -3466016507346646669L;

		public ConnectWithHvac() {
			super(intl("Connect with HVAC..."));
			putValue(SHORT_DESCRIPTION, intl("Adds HVAC nodes and connects with an HVAC duct"));
		}
		
		public Collection<Vent> getObjs(PyroMod mod) {
			return mod.getSelectionModel().getSelected(Vent.class);
		}
		
		public void updateEnabled(PyroMod mod) {
			IFilteredCollection<Vent> vents = mod.getSelectionModel().getSelected(Vent.class);
			// Exactly two vents, and nothing else selected, are needed to build a single duct
			// between two new nodes.
			boolean enabled = vents.isExclusive() && vents.size() == 2;
			setEnabled(enabled);
		}

		
		@Override
		public void actionPerformed(ActionEvent e) {
			PyroMod mod = EltaBex.getApp().getMediator();

			List<Vent> vents = new ArrayList<>(getObjs(mod));

			assert vents.size() == 2;

			CompositeTask<PyroMod> task = new CompositeTask<>(EltaBex.getApp().getMediator());


			try {
				// The callback throws for anything but OK, so returning from here means the user
				// either accepted the conversion or no conversion was needed.
				Task convertTask = uiConvertToHvac(EltaBex.getApp(), mod, vents,
						() -> {
							String msg = intl("The vents in the selection will be converted to compatible HVAC vents.");

							int option = JOptionPane.showConfirmDialog(
									EltaBex.getApp().getActiveFrame(),
									msg,
									intl("Convert to HVAC Vents"),
									JOptionPane.OK_CANCEL_OPTION,
									JOptionPane.WARNING_MESSAGE);

							if (option == JOptionPane.OK_OPTION) {
								return true;
							} else {
								// Cancelled
								throw new CancellationException();
							}

						});

				task.addTask(convertTask);
			} catch (CancellationException exc) {
				// Cancelled
				return;
			}

			// Both are now HVAC; create the nodes

			// pregenerate names
			NameGenerator nodeNames = mod.getNames(HvacNode.class);
			List<String> newNodeNames = nodeNames.generateNames(2);

			HvacNode node1 = newNode(newNodeNames.get(0), vents.get(0));
			HvacNode node2 = newNode(newNodeNames.get(1), vents.get(1));

			
			HvacDuct duct = new HvacDuct(mod.getNames(HvacDuct.class).generateName());
			// The duct runs from the node on the first vent to the node on the second, following
			// the selection order copied above.
			duct.setNodes(node1, node2);
			
			// Add the object to the correct composite
			IPyroObject parentObj = Hierarchy.getCommonParent(vents);

			Composite parent = parentObj instanceof Composite ? (Composite) parentObj : mod.getObstructions();

			// Nodes and duct are added in one task and then selected, so the duct is the selection
			// when editSelectedNode runs after the task executes.
			task.addTask(new AddAutoRenameTask<>(parent, node1, node2, duct));
			
			// select the duct
			task.addTask(new SelectTask(mod, duct));

			mod.getTaskManager().exec(task, intl("Connect with HVAC"));
			
			
			// Runs after exec so the editor sees the newly added duct as the current selection.
			Actions.editSelectedNode();
		}
		
		private static HvacNode newNode(String name, Vent vent) {
			HvacNode node = new HvacNode(name);
			node.setVent(vent);
			return node;
		}

	}
	

	/** Task to alter an obstruction's options individually */
	private static class SetObstOptionsTask extends AUndoableTask {

		public final Collection<? extends IObstruction> obsts;
		public final int options;
		public final boolean state;

		private int[] d_prevOptions = null;

		public SetObstOptionsTask(Collection<? extends IObstruction> obsts, int options, boolean state) {
			this.obsts = obsts;
			this.options = options;
			this.state = state;
		}

		@Override
		public void run() {
			// With an empty collection, run stores no previous options, and undo returns early the
			// same way.
			if (obsts.isEmpty()) return;

			// The domain of the first obstruction is paused for the whole batch, which assumes all
			// obstructions share one domain.
			PyroMod domain = obsts.iterator().next().getDomain();
			if (domain != null)
				domain.pauseUpdates();

			d_prevOptions = new int[obsts.size()];
			int ix = 0;
			for (IObstruction obst : obsts) {
				// The previous option bits are stored in iteration order. Undo walks the same
				// collection and relies on it yielding the same order.
				d_prevOptions[ix++] = obst.getSetOptions();
				obst.setOptions(options, state);
			}

			if (domain != null)
				domain.resumeUpdates();
		}

		@Override
		public void undo() {
			if (obsts.isEmpty()) return;

			PyroMod domain = obsts.iterator().next().getDomain();
			if (domain != null)
				domain.pauseUpdates();

			int ix = 0;
			for (IObstruction obst : obsts) {
				// clear the option bits, then restore the previous ones
				obst.setOptions(253, false);

				obst.setOptions(d_prevOptions[ix++], true);
			}

			// Cleared after undo, so a later undo without a new run cannot reapply stale values.
			d_prevOptions = null;

			if (domain != null)
				domain.resumeUpdates();
		}

	}

}
