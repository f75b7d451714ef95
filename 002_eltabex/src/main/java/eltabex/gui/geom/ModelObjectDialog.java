package eltabex.gui.geom;

import static eltabex.Intl.intl;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.IntStream;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;

import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Composite;
import eltabex.domain.Hierarchy;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.IPyroObject;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.InitRegion;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.domain.signals.Util;
import eltabex.domain.tasks.AddAutoRenameTask;
import eltabex.domain.tasks.ReorderObjectsTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.gui.CustomFDSPanel;
import eltabex.gui.comboboxes.CompositeComboBox;
import eltabex.gui.controls.ControlSelPnl;
import eltabex.gui.controls.TextFldNameSource;
import eltabex.treeview.TVEntryPoints;
import eltabex.util.GeomUtil;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.gui.Application;
import melvotra.gui.GridBagHelper;
import melvotra.gui.GridBagUtil;
import melvotra.gui.LinkStatus;
import melvotra.gui.TitleSeparator;
import melvotra.gui.colorscheme.ColorButton;
import melvotra.gui.guiDialog;
import melvotra.gui.guiMultiStateCheckBox;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;
import melvotra.util.AOneTimeTask;
import melvotra.util.CollectionMetrics;
import melvotra.util.CompositeTask;
import melvotra.util.IdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.Task;
import melvotra.util.theUtil;

//--------------------------------------------------------------------------------------------------
// Edits properties on one or more model objects that can be contained by groups
//--------------------------------------------------------------------------------------------------
public class ModelObjectDialog extends guiDialog {
	private static final long serialVersionUID = 1921931658608874407L;

	//-----------------------------------------------------------------------
	// Public Constants

	public static final String EDITOR_PROPS_TAB  = intl("General");
	public static final String GEOMETRY_PROPS_TAB = intl("Geometry");

	// enumeration
	public static final int ADD = 0;
	public static final int EDIT = 1;
	
	//-----------------------------------------------------------------------
	// Nested Types

	///////////////////////////////////////////////////////////////////////////////////////
	// Provides editing capability for the class-specific properties of model objects
	///////////////////////////////////////////////////////////////////////////////////////
	@SuppressWarnings({"hiding"})
	public interface IEditor<T extends IModelObj> {
		public String getDialogTitle();
		public Class<T> getType();

		/*
		 * Add UI-related things to this editor
		 * This is called in the dialog constructor
		 */
		public void add(ModelObjectDialog owner, GridBagHelper gb);

		/*
		 * Return a list of extra tabs to add (title, panel)
		 */
		public List<Pair<String, guiPanel>> getExtraTabs();
		
		public boolean isControllable(T obj);

		/*
		 * This is called after add()
		 */
		public void load(PyroMod domain, Collection<? extends T> objs);
		public void save(PyroMod domain, Collection<? extends T> objs);
		public boolean validateData(Component owner, boolean showWarn, boolean allowModify);
	}

	//-----------------------------------------------------------------------
	// Fields

	private final PyroMod d_mediator;
	private final Collection<? extends IPyroObject> d_objs;
	private final ModelComposite d_parent;
	private final JTabbedPane d_tabbedPane;
	private final guiTextField d_id;
	private final guiTextField d_desc;
	private final CompositeComboBox<IModelObj> d_group;
	private final ControlSelPnl d_controlPnl;
	private final guiMultiStateCheckBox d_cbSpecifyColor;
	private final ColorButton d_cbColor;
	// Interface to class-specific properties editor, or null if class has no extra props
	private final IEditor d_objEditor;
	// Interface to geometry editing fields. Note this pointer handles all Objs and all Geoms!
	private final IGeomEditor d_geomEditor;
	private final AABoxGeomEditor d_boundsPanel;
	private final CustomFDSPanel d_customFDSPanel;
	private final guiPanel d_geomPanel;
	// one of ADD, EDIT
	private int d_type;


	
	/**
	 * Constructs an edit dialog that controls the entities specified. The dialog does
	 * not commit until the user asks for the changes to be saved.
	 * @param mediator
	 * @param objs the objects to edit
	 */
	public ModelObjectDialog(
			final JFrame owner,
			final PyroMod mediator, 
			final Collection<? extends IPyroObject> objs, 
			final ModelComposite parent,
			final int type)
	{
		// The third argument is passed to guiDialog unchanged; its meaning is defined there.
		super(owner, null, 9);

		d_objs = objs;
		d_parent = parent;
		d_type = type;

		// The mediator comes from the running application, not from the mediator parameter; the
		// control panel below is the only place that parameter is used.
		d_mediator = ((EltaBex) Application.getApp()).getMediator();

		d_id = new guiTextField();
		d_desc = new guiTextField();
		d_group = new CompositeComboBox<IModelObj>(d_mediator.getObstructions());
		d_cbSpecifyColor = new guiMultiStateCheckBox(intl("Specify Color"), false);
		d_cbColor = new ColorButton();
		LinkStatus.link(d_cbSpecifyColor, new Component[]{ d_cbColor });

		d_controlPnl = new ControlSelPnl(mediator.getControls());

		// Groups are flattened so that name, description, color, geometry and control edits reach
		// every nested model object, not just the top-level selection.
		Collection<IModelObj> deepObjs = Hierarchy.flatten(d_objs, IModelObj.class);
		d_controlPnl.setNameSrc(d_id, deepObjs);

		// create the geometry editor for the selected objects
		d_geomEditor = GeomGuiUtil.newEditor(deepObjs);

		// Must run after d_geomEditor is assigned, because the obstruction and HVAC node editors
		// receive it.
		d_objEditor = createObjEditor(d_mediator, objs, d_geomEditor);

		d_boundsPanel = new AABoxGeomEditor(false, true);
		d_boundsPanel.setEnabled(false);
		d_customFDSPanel = new CustomFDSPanel(6);

		guiPanel descPanel = new guiPanel(new GridBagLayout());
		GridBagHelper gb = new GridBagHelper(descPanel, false);
		gb.addRow(intl("ID:"), d_id, 1.0, 0);
		gb.addRow(intl("Description:"), d_desc, 1.0, 0);
		gb.addRow(intl("Group:"), d_group, 0);
		// let derived editor add stuff to panel
		if (d_objEditor != null)
			d_objEditor.add(this, gb);

		guiPanel boundsPanel = new guiPanel(new GridBagLayout());
		TitleSeparator boundingBoxLab = new TitleSeparator(intl("Bounding Box"));
		GridBagUtil.add(boundsPanel, boundingBoxLab, 0, 0, 1, 1, 0, 0, 6, 0, 2, 1.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(boundsPanel, d_boundsPanel, 0, 1, 1, 1, 0, 12, 0, 0, 2, 1.0, 0.0, GridBagConstraints.WEST);
		
		guiPanel p = new guiPanel(new GridBagLayout());
		GridBagUtil.add(p, descPanel, 0, 0, 2, 1, 0, 0, 12, 0, 2, 1.0, 0);
		GridBagUtil.add(p, boundsPanel, 0, 1, 2, 1, 0, 0, 0, 0, 2, 1.0, 0);
		GridBagUtil.addGlue(p);
		d_tabbedPane = new JTabbedPane();
		d_tabbedPane.add(intl("General"), createTab(p));
		if (d_geomEditor != null) {
			d_geomPanel = new guiPanel(new GridBagLayout());
			TitleSeparator title = new TitleSeparator(
					String.format(intl("%s Properties"), d_geomEditor.getGeomName()));
			GridBagUtil.add(d_geomPanel, title, 0, 0, 2, 1, 0, 0, 6, 0, 2, 1.0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(d_geomPanel, d_geomEditor.getPanel(), 0, 1, 2, 1, 0, 12, 0, 0, 1, 1.0, 1.0, GridBagConstraints.WEST);
			d_tabbedPane.add(intl("Geometry"), createTab(d_geomPanel));
		} else {
			d_geomPanel = new guiPanel();
		}
		// let derived editor add props stuff to tabs
		if (d_objEditor != null) {
			List<Pair<String, guiPanel>> pairs = d_objEditor.getExtraTabs();
			for (Pair<String, guiPanel> pair : pairs)
				d_tabbedPane.add(pair.v1, createTab(pair.v2));
		}

		guiPanel mainPanel = getDialogPane();
		mainPanel.add(d_tabbedPane, BorderLayout.CENTER);

		setTitle(determineTitle(d_objEditor, objs));

		loadValues(d_objs);

		// Give initial focus to the ID
		addWindowFocusListener(new WindowFocusListener() {
			public void windowGainedFocus(WindowEvent e) { d_id.requestFocusInWindow(); }
			public void windowLostFocus(WindowEvent e) {  }
		});
	}
	
	//-----------------------------------------------------------------------
	// Implementation
	
	/**
	 * Creates a name source for the ID field.
	 * @return a name source; not null
	 */
	public ControlSelPnl.INameSource getNameSource() { return new TextFldNameSource(d_id); }
	
	/**
	 * Returns one of the constants: ADD, EDIT
	 */
	public int getMode() { return d_type; }

	// Allows derived editor to remove one of the tabs that is installed automatically
	protected void removeExtraTab(String name) {
		// A null pane means this was called before the constructor assigned the tabbed pane.
		if (d_tabbedPane == null)
			return;// called by base ctor
		int ix = d_tabbedPane.indexOfTab(name);
		if (ix < 0)
			return;
		// Remove tab
		d_tabbedPane.removeTabAt(ix);
	}

	// Allows derived editor to add one of the tabs back if it is not present
	protected void addExtraTab(String name, guiPanel panel) {
		// Adding is skipped when a tab with this title already exists, so repeated calls never
		// duplicate the tab.
		int ix = d_tabbedPane.indexOfTab(name);
		if (ix >= 0)
			return;
		// add tab
		d_tabbedPane.addTab(name, createTab(panel));
	}
	
	// Allows derived editor to control whether the geom tab is visible, since at times it
	// must be inferred, such as when the geom tab exists but no single geom is selected.
	public void setGeomTabVis(boolean enable) {
		// With no geometry editor there is no geometry tab to show or hide.
		if (d_geomEditor == null)
			return;
		if (enable)
			addExtraTab(GEOMETRY_PROPS_TAB, d_geomPanel);
		else
			removeExtraTab(GEOMETRY_PROPS_TAB);
	}

	public ControlSelPnl getControlPanel() { return d_controlPnl; }

	// Returns a non-geometry-based editor, or null if there isn't any other type of prop needed
	private IEditor createObjEditor(final PyroMod domain, final Collection<? extends IPyroObject> objs, final IGeomEditor geomEditor) {
		Collection<IModelObj> coll = Hierarchy.flatten(objs, IModelObj.class);
		CollectionMetrics<IModelObj> metrics = new CollectionMetrics<IModelObj>(coll);
		int numHoles = metrics.getNum(IHole.class);
		int numObsts = metrics.getNum(IObstruction.class);
		int numClouds = metrics.getNum(PartCloud.class);
		int numVents = metrics.getNum(Vent.class);
		int numInit = metrics.getNum(InitRegion.class);
		int numGeneric = metrics.getNum(GenericGeomSrc.class);
		int numHvacNodes = metrics.getNum(HvacNode.class);
		int numHvacDucts = metrics.getNum(HvacDuct.class);
		int numFDS = metrics.getNum(FDSObject.class);

		boolean color = true;
		boolean control = numFDS > 0;// only show for FDS objects
		// count only non-zero
		int numGroups = (int) IntStream.of(
				numHoles, 
				numObsts, 
				numClouds, 
				numVents,
				numInit,
				numGeneric,
				numHvacNodes,
				numHvacDucts)
			.filter(i -> i != 0)
			.count();

		// Zero kinds means the selection holds only groups or other model objects, so color and
		// control input are both hidden.
		if (numGroups == 0)
			return new DefModelObjEditor<IModelObj>(IModelObj.class, intl("Group Properties"), false, false);
		
		// A mixed selection gets a shared editor that offers only the properties common to all
		// kinds.
		if (numGroups > 1) {
			// Multiple disjoint selections get common editor
			return new DefModelObjEditor<IModelObj>(IModelObj.class, intl("Multi-select Properties"), color, control);
		}

		// Not disjoint selected, construct appropriate editor
		
		int collSize = coll.size();

		// Each kind gets its dedicated editor only when every flattened object is that kind; for
		// example 3 obstructions out of 3 objects gives ObstructionEditor.
		if (isExclusive(numObsts, collSize))
			return new ObstructionEditor(domain, geomEditor);

		if (isExclusive(numVents, collSize))
			return new VentEditor(this, domain);

		if (isExclusive(numHoles, collSize))
			return new HoleEditor(domain);

		if (isExclusive(numClouds, collSize))
			return new PartCloudEditor(this, domain);

		if (isExclusive(numInit, collSize))
			return new InitEditor(domain);

		if (isExclusive(numGeneric, collSize))
			return new GenericEditor();
		
		if (isExclusive(numHvacNodes, collSize))
			return new NodeEditor(this, domain, geomEditor);
		
		if (isExclusive(numHvacDucts, collSize))
			return new DuctEditor(domain, d_id);
		
		// Reached when one kind is present but other model objects are mixed in, for example 2
		// vents and 1 plain group member.
		return null;
	}
	
	// true if the count is nonzero and covers the whole collection
	private static boolean isExclusive(int count, int totalCount) {
		return count != 0 && count == totalCount;
	}

	@Override
	public boolean validateData(final boolean showWarn, final boolean allowModify) {
		// let super do required crap
		if (!super.validateData(showWarn, allowModify))
			return false;
		
		Collection<IModelObj> deepObjs = Hierarchy.flatten(d_objs, IModelObj.class);

		// let derived editor validate its own crap
		if (d_objEditor != null && !d_objEditor.validateData(this, showWarn, allowModify))
			return false;

		// let geometry editor validate its own crap
		if (d_geomEditor != null && !d_geomEditor.validateData(deepObjs, showWarn, allowModify))
			return false;

		// A move to another group is only checked when editing; when adding, the new object is
		// placed by AddAutoRenameTask on save.
		if (d_type == EDIT) {
			// if a new parent has been selected, ensure that it can accept the obj
			Composite<IModelObj> newParent = d_group.getSelectedItem();
			// A null selection means the objects had different parents and no group was chosen, so
			// they stay where they are.
			if (newParent != null) {
				IPyroObject commonParent = Hierarchy.getCommonParent(d_objs);
				boolean canDrop = TVEntryPoints.ep(newParent)
						.canDrop(d_mediator, newParent, new IdentityHashSet<>(d_objs), commonParent);
				if (!canDrop) {
					// Focus is moved only when the caller allows modifying the dialog, and the
					// message is shown only when it asks for warnings.
					if (allowModify)
						d_group.requestFocusInWindow();
					if (showWarn) {
						String msg = String.format(intl("Cannot move selected objects to group, \"%s.\""),
								newParent.getName());
						showInvalidEntryMessage(this, msg);
					}
					return false;
				}
			}
		}

		try {
			// The second argument is true for anything other than EDIT, so naming rules for new
			// objects apply when adding.
			ModelDialogsUtil.validateName(d_mediator, d_type != EDIT, d_objs, d_id);
		} catch (Exception e) {
			if (showWarn)
				showInvalidEntryMessage(this, e.getLocalizedMessage());
			return false;
		}

		return true;
	}

	protected int addColor(guiPanel panel, int row) {
		GridBagUtil.add(panel, d_cbSpecifyColor, 0, row, 1, 1, 0, 0, 6, 12, 0, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(panel, d_cbColor, 1, row++, 1, 1, 0, 0, 6, 0, 0, 0, 0, GridBagConstraints.WEST);
		return row;
	}
	
	protected void addColor(GridBagHelper gb) { gb.addRow(d_cbSpecifyColor, d_cbColor); }

	protected int addControlInput(guiPanel panel, int row) {
		return d_controlPnl.add(panel, 0, row, 0, 0, 6, 0);
	}
	
	protected void addControlInput(GridBagHelper gb) { d_controlPnl.add(gb); }

	// Give the panel an inset border
	private static guiPanel createTab(guiPanel panel) {
		guiPanel tab = panel;
		tab.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		return tab;
	}

	private static String determineTitle(IEditor editor, Collection<? extends IPyroObject> objs) {
		if (editor != null)
			return editor.getDialogTitle();
		return intl("Object Properties");
	}

	private void loadValues(Collection<? extends IPyroObject> objs) {
		// We must set the current choice manually if objs to be edited
		// do not all have the same parent
		if (d_type != ADD && !sameParent(d_parent, objs))
			d_group.setSelectedComposite(null);
		else
			d_group.setSelectedComposite(d_parent);
		d_group.setEnabled(true);

		Collection<IModelObj> deepObjs = Hierarchy.flatten(objs, IModelObj.class);
		
		ModelDialogsUtil.loadName(objs, d_id);

		ModelDialogsUtil.loadString(deepObjs, d_desc, IModelObj.descProp);

		ModelDialogsUtil.loadColor(deepObjs, d_cbSpecifyColor, d_cbColor);

		AABox bounds = GeomUtil.getBounds(deepObjs);
		d_boundsPanel.load(new AABoxGeom(bounds));

		if (d_geomEditor != null)
			d_geomEditor.load(deepObjs);

		if (d_objEditor != null)
			d_objEditor.load(d_mediator, deepObjs);

		d_controlPnl.load(getEventPins(deepObjs));
		
		// is there anything that implements the custom FDS props interface?
		Collection<ICustomFDSPropsContainer> customFDSObjs =
				theUtil.filter(deepObjs, ICustomFDSPropsContainer.class);

		// With no objects that take custom FDS properties, no Advanced tab is added.
		if (customFDSObjs.isEmpty()) {
			d_tabbedPane.remove(d_boundsPanel);
		} else {
			d_tabbedPane.addTab(intl("Advanced"), d_customFDSPanel);
			d_customFDSPanel.load(customFDSObjs);
		}

		// Loading sets the fields, which would otherwise mark the dialog as modified before the
		// user touches anything.
		setModified(false);// reset dirty flag
	}

	public void saveValues(final Collection<? extends IPyroObject> objsColl) {
		Collection<IModelObj> deepObjs = Hierarchy.flatten(objsColl, IModelObj.class);
		
		final Collection<? extends IPyroObject> collObjs = objsColl;
		// All property writes are bundled into one task so that, when editing, they run together
		// with the group move in a single composite task.
		Task editTask = new AOneTimeTask() {
			@Override
			public void run() {
				// must rename before changing parent, which uses obj ID
				ModelDialogsUtil.saveName(d_mediator, d_type == ADD, collObjs, d_id);

				ModelDialogsUtil.saveString(deepObjs, d_desc, IModelObj.descProp);

				ModelDialogsUtil.saveColor(d_mediator, deepObjs, d_cbSpecifyColor, d_cbColor);

				final Pair<Collection<IModelObj>,Collection<IModelObj>> controllableObjs =
						filterControllableObjs(deepObjs);

				// Only objects the editor reports as controllable take the selected control input;
				// a change event follows only when the control panel reports a save.
				if (d_controlPnl.save(getEventPins(controllableObjs.v1))) {
					// signify that the properties have changed
					for (IModelObj obj : deepObjs)
						obj.changedEvt();
				}

				// disconnect all non-controllable objects, and reissue change event
				for (OneLogicInPin pin : getEventPins(controllableObjs.v2))
					pin.disconnectAll();
				
				for (IModelObj nonControlObj : controllableObjs.v2)
					nonControlObj.changedEvt();

				// save geometry only while the geometry tab is shown
				if (d_geomEditor != null &&
						d_tabbedPane.indexOfTab(GEOMETRY_PROPS_TAB) >= 0) {
					d_geomEditor.save(deepObjs);
					// Transforms are baked only after the geometry editor has written its values.
					ModelDialogsUtil.bakeTransforms(d_mediator, deepObjs);
				}

				if (d_objEditor != null)
					d_objEditor.save(d_mediator, deepObjs);

				// save any custom FDS stuff
				d_customFDSPanel.save(theUtil.filter(deepObjs, ICustomFDSPropsContainer.class));
			}
		};

		// if the group is different from the group selected, then we have to do more work
		Composite<IModelObj> newParent = d_group.getSelectedItem();
		// When adding, the edits run right away, outside the undo task, and only the first
		// flattened object is added to the chosen group and selected.
		if (d_type == ADD) {
			editTask.run();
			IModelObj obj = deepObjs.iterator().next();
			Task t = new AddAutoRenameTask<IModelObj>(newParent, obj);
			// select the new obj
			PyroMod mod = d_mediator;
			SelectTask wrapper = new SelectTask(mod, obj);
			wrapper.addTask(t);
			d_mediator.getTaskManager().exec(wrapper, intl("Add Object"));
		} else if (d_type == EDIT) {
			CompositeTask task = new CompositeTask(d_mediator);
			task.addTask(editTask);
			if (newParent != null) {
				List<IPyroObject> moveObjs = new ArrayList<IPyroObject>();
				// Objects already in the chosen group are skipped, so a group move never reorders
				// them within it.
				for (IPyroObject obj : collObjs)
					if (obj.getParent() != newParent)
						moveObjs.add(obj);
				if (!moveObjs.isEmpty())
					task.addTask(new ReorderObjectsTask(newParent, newParent.getMembers().size(), moveObjs));
			}
			d_mediator.getTaskManager().exec(task, intl("Edit Obstructions"));
		}
	}

	/**
	 * Returns false as soon as one object has another parent; with an empty collection it returns
	 * true.
	 */
	private boolean sameParent(Composite<? extends IPyroObject> parent, Collection<? extends IPyroObject> objs) {
		int numEqual = 0;
		for (IPyroObject o : objs) {
			IPyroObject p = o.getParent();
			if (Objects.equals(p, parent))
				numEqual += 1;
			else
				return false;
		}
		if (numEqual == objs.size())
			return true;
		return false;
	}
	
	// Partition the collection into items that have input to process and items that don't
	private Pair<Collection<IModelObj>,Collection<IModelObj>> filterControllableObjs(
			final Collection<? extends IModelObj> deepObjs)
	{
		// We must filter the objects by Controllability before eventing them
		Predicate<IModelObj> controlFilter = new Predicate<IModelObj>() {
			@Override
			public boolean test(IModelObj o) {
				// An object must be of the editor's type and also controllable; everything else
				// falls into the second collection.
				return d_objEditor != null && d_objEditor.getType().isInstance(o) && d_objEditor.isControllable(o);
			}
		};

		return new Pair<Collection<IModelObj>,Collection<IModelObj>>(
				theUtil.filter(deepObjs, controlFilter),
				theUtil.filter(deepObjs, controlFilter.negate()));
	}
	
	/**
	 * Only signal sinks give pins, and of those only single logic input pins are kept.
	 */
	private Collection<OneLogicInPin> getEventPins(final Collection<? extends IModelObj> deepObjs) {
		return theUtil.filter(
				Util.getInputPins(theUtil.filter(deepObjs, ISignalSink.class).iterator()),
				OneLogicInPin.class);
	}
}
