package eltabex.gui;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.event.ListSelectionEvent;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.hvac.HvacAircoil;
import eltabex.domain.hvac.HvacFan;
import eltabex.domain.hvac.HvacFilter;
import eltabex.domain.hvac.HvacLeak;
import eltabex.domain.hvac.HvacList;
import eltabex.domain.hvac.IHvacObject;
import eltabex.domain.tasks.AddTask;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.IEditor;
import melvotra.gui.guiAction;
import melvotra.gui.guiComboBox;
import melvotra.util.Task;

/**
 * Manager dialog for HVAC objects.  Specifies the types of objects that are
 * available for manipulation through the editor interface.
 */
public class HvacManagerDlg extends ManagerDlg<IHvacObject,HvacList> {
	private static final long serialVersionUID = -3811235398216606102L;

	private final Action[] d_actions;
	private final IEditor d_editor;

	private HvacList d_mgr;
	private NewDlgHvac d_newDlg;

	public HvacManagerDlg(JFrame owner, PyroMod mod, UnitSystem usys) {
		super(owner, Intl.intl("Edit HVAC"), true);

		d_editor = new HvacEditor(mod, usys);

		d_actions = new Action[] {
				new NewAction(),
				new RenameAction<IHvacObject, HvacList>(this, Intl.intl("HVAC Component")),
				new DeleteAction()
		};

		d_mgr = null;

		updateActions();
	}

	/**
	 * Enable or disable the actions depending on the bound list and the current selection.
	 */
	public void updateActions() {
		// New only needs a bound list; Rename and Delete also need a selected row (index above
		// -1).
		d_actions[0].setEnabled(d_mgr != null);
		d_actions[1].setEnabled(d_mgr != null && getList().getSelectedIx() > -1);
		d_actions[2].setEnabled(d_mgr != null && getList().getSelectedIx() > -1);
	}

	/*
	 * @see javax.swing.event.ListSelectionListener#valueChanged(javax.swing.event.ListSelectionEvent)
	 */
	@Override
	public void valueChanged(ListSelectionEvent evt) {
		super.valueChanged(evt);
		updateActions();
	}

	/**
	 * Initialize the dialog bound to the given object manager and set initial selection
	 * to the given object.
	 * @param mgr HvacList containing the HVAC components to edit.
	 * @param init HVAC component to select (null is acceptable).
	 */
	public void init(HvacList mgr, IHvacObject init) {
		d_mgr = mgr;

		((RenameAction)d_actions[1]).init(mgr);

		super.init(d_mgr, d_editor, d_actions, init);
		updateActions();
	}

	/**
	 * Create the specified type of HVAC component.
	 */
	private class NewAction extends guiAction {
		private static final long serialVersionUID = -8429755501175962407L;

		public NewAction() {
			super(Intl.intl("New..."));
		}

		/*
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			// Pending edits to the current component must be saved first; if that fails, no new
			// component is created.
			if(!preSave()) {
				return;
			}

			// The dialog is made once and reused, keeping the list it was built with even if init
			// later binds another list.
			if(d_newDlg == null) {
				d_newDlg = new NewDlgHvac(HvacManagerDlg.this, d_mgr);
			}

			// Any result other than 1 is a cancel, so nothing is created.
			if(d_newDlg.doModal() != 1) {
				return;
			}

			IHvacObject rec = d_newDlg.createNewComponent();
			assert rec != null;

			// Add to the manager and the task manager
			// (this will refresh that which needs to be refreshed)
			Task tAdd = new AddTask<IHvacObject>(d_mgr, rec);

			PyroMod domain = (PyroMod)d_mgr.getDomain();
			domain.getTaskManager().exec(tAdd, Intl.intl("New HVAC Component"));

			// Update list and select new component
			getList().updateModelView(d_mgr);
			getList().select(rec);

			// Setup action states
			updateActions();
		}
	}

	protected static enum Type {
		AIRCOIL("AIRCOIL"),
		FAN("FAN"),
		FILTER("FILTER"),
		LEAK("LEAK");

		public final String fdsKey;

		private Type(String fdsKey) {
			this.fdsKey = fdsKey;
		}

		/**
		 * Each type maps to the component class whose registered names are used for suggesting and
		 * checking names in the new dialog.
		 */
		public Class<? extends IHvacObject> getType() {
			switch(this) {
				case AIRCOIL:
					return HvacAircoil.class;

				case FAN:
					return HvacFan.class;

				case FILTER:
					return HvacFilter.class;

				case LEAK:
					return HvacLeak.class;

				default:
					assert false;
					return null;
			}
		}

		public IHvacObject createNewComponent(String name) {
			switch(this) {
				case AIRCOIL:
					return new HvacAircoil(name);

				case FAN:
					return new HvacFan(name);

				case FILTER:
					return new HvacFilter(name);

				case LEAK:
					return new HvacLeak(name);

				default:
					assert false;
					return null;
			}
		}
	}

	/**
	 * Dialog for creating a new HVAC component.
	 */
	private static class NewDlgHvac
			extends NewTypeDlg<IHvacObject,HvacManagerDlg.Type>
	{
		private static final long serialVersionUID = -1205262744754657282L;

		public NewDlgHvac(Window owner, HvacList mgr) {
			super(owner,
				  Intl.intl("New HVAC Component"),
				  mgr,
				  Intl.intl("Type:"),
				  new guiComboBox<HvacManagerDlg.Type>(HvacManagerDlg.Type.values()));
		}

		/*
		 * @see eltabex.gui.NewTypeDlg#getNameSuggestion(eltabex.PyroMod, eltabex.gui.HvacManagerDlg.Type)
		 */
		@Override
		protected String getNameSuggestion(PyroMod domain, HvacManagerDlg.Type type) {
			return domain.getNames(type.getType()).generateName();
		}

		/*
		 * @see eltabex.gui.NewTypeDlg#validateName(eltabex.PyroMod, eltabex.gui.HvacManagerDlg.Type, java.lang.String)
		 */
		@Override
		protected void validateName(PyroMod domain, HvacManagerDlg.Type type, String name) throws Exception {
			// A name already registered for the chosen component class is rejected; names are only
			// checked within that class.
			if(domain.getNames(type.getType()).isRegistered(name)) {
				throw new NameInUseException();
			}
		}

		/**
		 * Create a new HVAC component instance using selected values.
		 * @return Newly created instance.
		 */
		public IHvacObject createNewComponent() {
			return getSelectedType().createNewComponent(getSelectedName());
		}
	}
}
