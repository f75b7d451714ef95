package merlin.actions;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3f;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.AssistedEvacTeam;
import merlin.data.AssistedEvacTeamComp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.INameGenerator;
import merlin.data.MerlinData;
import merlin.data.OccGroupTypeObj;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfileComp;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.agents.VehicleShapeComp;
import merlin.gui.AssistedEvacTeamsDlg;
import merlin.gui.NewDlg;
import merlin.gui.OccGroupTypesDlg;
import merlin.gui.ProfilesDlg;
import merlin.gui.VehicleShapesDlg;
import merlin.util.MerlinUtil;

import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.Pair;

public class NewObject<T extends ICompElement> extends AMerlinOp
	implements IEventObserver
{
	public static final NewObject<OccProfile> NEW_PROFILE_OP =
			new NewObject<>(OccProfile.class,
							md->md.profiles,
							md->md.profNameGen,
							(mgr, obj)->{
								ProfilesDlg dlg = new ProfilesDlg(MerlinApp.getApp().getMainFrame(), MerlinApp.getApp().getUnitSystem());
								dlg.init(MerlinApp.getApp().getData(), mgr, obj);
								dlg.doModal();
							},
							Intl.intl("New Profile"),
							OccProfile.PROP_NAME,
							OccProfileComp.class,
							md->newProfile(md));

	public static OccProfile newProfile(MerlinData md)
	{
		OccProfile prof = new OccProfile();

		Color c = MerlinUtil.newRandomOccColor();
		float[] cc = new float[3];
		c.getColorComponents(cc);

		prof.setProperty(OccProfile.PROP_COLOR, new Point3f(cc));
		return prof;
	}

	public static final UIHook UI_HOOK_PROFILE = new UIHook(NEW_PROFILE_OP, Intl.intl("Add a Profile..."));

	public static final UIHook UI_HOOK_VEHICLE_SHAPE = new UIHook(
			new NewObject<>(VehicleShape.class,
							md->md.vehicleShapes,
							md->md.vehicleShapeNameGen,
							(mgr, obj)->{
								VehicleShapesDlg dlg = new VehicleShapesDlg(MerlinApp.getApp().getMainFrame(), MerlinApp
										.getApp().getData(), MerlinApp.getApp().getUnitSystem());
								dlg.init(MerlinApp.getApp().getData(), mgr, obj);
								dlg.doModal();
							},
							Intl.intl("New Vehicle Shape"),
							VehicleShape.PROP_NAME,
							VehicleShapeComp.class,
							md->{ return new VehicleShape(); }
							),
							Intl.intl("Add a Vehicle Shape..."));

    public static final UIHook UI_HOOK_ASSISTED_EVAC_TEAM = new UIHook(
              new NewObject<>(AssistedEvacTeam.class,
                              md->md.assistedEvacTeams,
                              md->md.assistedEvacTeamNameGen,
                              (mgr, obj)->{
                                  AssistedEvacTeamsDlg dlg = new AssistedEvacTeamsDlg(MerlinApp.getApp().getMainFrame(), MerlinApp
                                          .getApp().getUnitSystem());
                                  dlg.init(MerlinApp.getApp().getData(), mgr, obj);
                                  dlg.doModal();
                              },
                              Intl.intl("New Assisted Evacuation Team"),
                              AssistedEvacTeam.PROP_NAME,
                              AssistedEvacTeamComp.class,
                              md->{ return new AssistedEvacTeam(); }
                              ),
              Intl.intl("Add an Assisted Evacuation Team..."));

    public static final UIHook UI_HOOK_OCCGROUP_TYPE = new UIHook(
            new NewObject<>(OccGroupTypeObj.class,
                            md->md.occGroupTypes,
                            md->md.occGroupTypeNameGen,
                            (mgr, obj)->{
                                OccGroupTypesDlg dlg = new OccGroupTypesDlg(MerlinApp.getApp().getMainFrame(), MerlinApp
                                        .getApp().getUnitSystem());
                                dlg.init(MerlinApp.getApp().getData(), mgr, obj);
                                dlg.doModal();
                            },
                            Intl.intl("New Movement Group Template"),
                            OccGroupTypeObj.PROP_NAME,
                            OccGroupTypeObj.OccGroupTypeComp.class,
                            md->{ return new OccGroupTypeObj(); }
            ),
            Intl.intl("Add a Movement Group Template..."));

	private String d_newMsg;
	private Function<MerlinData, Composite<? super T>> d_getRoot;
	private Function<MerlinData, INameGenerator> d_getNameGenerator;
	private Class<T> d_clazz;
	private Object d_propName;
	private BiConsumer<EditObjects.CompositeManager<T>, T> d_createEditDlg;
	private Class<?> d_compClass;
	private Function<MerlinData, T> d_getNewObject;

	public NewObject(Class<T> clazz,
					Function<MerlinData, Composite<? super T>> getRoot,
					Function<MerlinData, INameGenerator> getNameGenerator,
					BiConsumer<EditObjects.CompositeManager<T>, T> createEditDlg,
					String newMsg,
					Object propName,
					Class<?> compClass,
					Function<MerlinData, T> getNewObject)
	{
		d_clazz = clazz;
		d_getRoot = getRoot;
		d_getNameGenerator = getNameGenerator;
		d_createEditDlg = createEditDlg;
		d_newMsg = newMsg;
		d_propName = propName;
		d_compClass = compClass;
		d_getNewObject = getNewObject;
		SelectionObserver.add(this, IMerlinObj.class);
		update(null);
	}

	@Override
	public void update(Events events)
	{
		MerlinData md = MerlinApp.getApp().getData();
		// Enabled only when exactly one object of the list's composite type is selected. run()
		// relies on this.
		setEnabled(md.selection.isSingleExclusive(d_compClass));
	}

	@Override
	public void run(final MerlinApp app, final MerlinData md)
	{
		add(app, md, true);
	}

	public void add(MerlinApp app, MerlinData md, boolean editAfter)
	{
		// prompt user for name
		md.beginRead();
		Pair<String, T> newObjInfo;
		try
		{
			newObjInfo = promptForNewObject(
					app.getActiveFrame(),
					md,
					d_getNameGenerator.apply(md).getCurrentName(),
					d_getRoot.apply(md),
					d_clazz,
					d_newMsg,
					d_propName);
			// Null means the user cancelled, and nothing is written.
			if (newObjInfo == null) return;
		}
		finally
		{
			md.endRead();
		}

		T newObj;
		md.beginWrite();
		try
		{
			// From the menu the parent is the selected composite. Without editing it is the type's
			// root.
			Composite<? super T> parent = editAfter
					? md.selection.getSelected(Composite.class).iterator().next()
					: d_getRoot.apply(md);
			assert (parent != null);
			newObj = newObj(md, newObjInfo.v2, newObjInfo.v1, d_clazz, d_newMsg, parent,
							d_getNameGenerator, d_getNewObject);
		}
		finally
		{
			md.endWrite();
		}

		// possibly begin edit
		if (editAfter) EditObjects.editObject(app, md, newObj, d_propName, d_getRoot.apply(md), d_createEditDlg, d_clazz);
	}

	/**
	 * Routine to create and add a new object onto a specified parent.
	 *
	 * @param md
	 *                      (non-null) the data context
	 * @param clazz
	 *                      (non-null) the desired class under <code>parent</code>
	 * @param newMsg
	 *                      (non-null) the name of the operation for undo
	 * @param parent
	 *                      (non-null) the parent to add <code>clazz</code> to
	 * @param nameGenerator
	 *                      (non-null) the name generator to use
	 * @param getNewObject
	 *                      (non-null) function to get a new obj
	 * @return the newly created/added object, or null on error;
	 */
	public static <T extends ICompElement> T newObj(MerlinData md, T objBase, String name, Class<T> clazz, String newMsg, Composite<? super T> parent,
													Function<MerlinData, INameGenerator> getNameGenerator,
													Function<MerlinData, T> getNewObject)
	{
		T objNew = null;
		Undo.begin(Intl.intl(newMsg));
		try
		{
			// add the element, and conditionally select it
			objNew = objBase != null? (T)objBase.clone() : getNewObject.apply(md);
			objNew.setName(name);

			// add the node to the hierarchy
			final INameGenerator nameGenerator = getNameGenerator.apply(md);
			// The generator advances only when its proposed name was accepted unchanged. A
			// typed-in name leaves the sequence where it is.
			if (name.equals(nameGenerator.getCurrentName()))
			{
				nameGenerator.nextName();
			}
			// The object is appended after the parent's existing members.
			AddObject.add(md, parent, parent.getMembers().size(), objNew);
		}
		catch (Throwable e)
		{
			// should never happen
			assert (false);
		}
		finally
		{
			Undo.end(md);
		}
		return objNew;
	}

	/**
	 * Prompt the user for a unique name on the thread using <code>owner</code>'s EQ.
	 *
	 * @param owner
	 *            (non-null) the component that dialog is modal to
	 * @param md
	 *            (non-null) the application data
	 * @param initName
	 *            (non-null) the initial name to display in the prompt
	 * @param group
	 *            (non-null) the group that the name must be unique against
	 * @param clazz
	 *            (non-null) the class of the element being added
	 * @param newMsg
	 *            (non-null) for title bar of prompt
	 * @param propName
	 * @return a non-empty string given by user, or null if user canceled
	 */
	public static String promptForName(Component owner, MerlinData md, String initName, Composite<? extends ICompElement> group, Class<? extends ICompElement> clazz, String newMsg, Object propName)
	{
		Pair<String, ?> result = promptForNameOnEQ(md, owner, initName, getInUseNames(md, group, propName), false, clazz, newMsg);
		return result != null ? result.v1 : null;
	}

	/**
	 * Prompt the user for a unique name on the thread using <code>owner</code>'s EQ.
	 *
	 * @param owner
	 *            (non-null) the component that dialog is modal to
	 * @param md
	 *            (non-null) the application data
	 * @param initName
	 *            (non-null) the initial name to display in the prompt
	 * @param group
	 *            (non-null) the group that the name must be unique against
	 * @param clazz
	 *            (non-null) the class of the element being added
	 * @param newMsg
	 *            (non-null) for title bar of prompt
	 * @param propName
	 * @return the name given by user and the chosen base object, or null if user canceled
	 */
	public static <T extends IMerlinObj> Pair<String, T> promptForNewObject(Component owner, MerlinData md, String initName, Composite<? extends ICompElement> group, Class<T> clazz, String newMsg, Object propName)
	{
		return promptForNameOnEQ(md, owner, initName, getInUseNames(md, group, propName), true, clazz, newMsg);
	}

	private static <T extends IMerlinObj> Pair<String, T> promptForNameOnEQ(MerlinData md, final Component owner, final String initName, final Collection<String> inUse, final boolean newObject, final Class<T> clazz, final String newMsg)
	{
		Callable<Pair<String, T>> worker = new Callable<Pair<String, T>>()
		{
			@Override
			public Pair<String, T> call() throws Exception
			{
				return promptForName(owner, initName, inUse, newObject, clazz, newMsg);
			}
		};
		// The dialog is run through md.ui, which keeps Swing work on the UI thread while the
		// caller blocks for the result.
		return md.ui(worker);
	}

	private static <T extends IMerlinObj> Pair<String, T> promptForName(Component owner, String initName, Collection<String> inUse, boolean newObject, Class<T> clazz, String newMsg)
	{
		String newName = null;
		T baseObject = null;
		boolean valid = false, same = false, contained = true;
		// The prompt repeats until the name is non-empty and either unchanged from the initial
		// name or not already in use. Keeping the initial name is allowed even when that name is
		// in the in-use set.
		do
		{
			if (newObject)
			{
				Window wowner = (owner instanceof Window) ? (Window) owner : SwingUtilities.getWindowAncestor(owner);
				NewDlg<T> dlg = new NewDlg<T>(wowner, MerlinApp.getApp().getData(), newMsg, initName, clazz);
				if (dlg.doModal() != 1) return null;
				newName = dlg.getName();
				baseObject = dlg.getBaseObject();
			}
			else
			{
				newName = JOptionPane.showInputDialog(owner, Intl.intl("Name"), initName);
				// Null from the input dialog means cancel. An empty string is treated as invalid
				// and the user is asked again.
				if (newName == null) return null;
			}

			valid = newName.length() > 0;
			same = initName.equals(newName);
			contained = inUse.contains(newName);

			// notify user if not valid
			if (!valid)
			{
				String msg = Intl.intl("Please provide a name.");
				JOptionPane.showMessageDialog(owner, msg, Intl.intl("Invalid Entry"), JOptionPane.ERROR_MESSAGE);
			}
			else
				// ...not same and is valid, but in use
				if (!same && contained)
				{
					String msg = String.format(Intl.intl("The name \"%s\" is already in use."), newName);
					JOptionPane.showMessageDialog(owner, msg, Intl.intl("Invalid Entry"), JOptionPane.ERROR_MESSAGE);
				}

		} while (!valid || (!same && contained));

		return new Pair<String, T>(newName, baseObject);
	}

	/**
	 * Gets a list of names that are currently in use on <code>group</code>.
	 *
	 * @param md
	 *            (non-null) the application data
	 * @param group
	 *            (non-null) the group to check for names
	 * @param nameProp
	 *            (non-null) the name property
	 * @return (non-null, modifiable) a set of names
	 */
	public static Set<String> getInUseNames(MerlinData md, Composite<? extends ICompElement> group, Object nameProp)
	{
		Set<String> inUse = new LinkedHashSet<>();
		for (ICompElement ce : group.getMembers())
		{
			// Names are read through the given property, so a null name value is added to the set
			// too. Duplicates collapse.
			inUse.add((String) ce.getProperty(nameProp));
		}
		return inUse;
	}
}
