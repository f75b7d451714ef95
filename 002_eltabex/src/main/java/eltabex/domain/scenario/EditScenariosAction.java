/*
 * Opens a dialog for managing the model's scenarios and wires its New, Rename, Activate and Delete
 * buttons. A selection handler re-enables these buttons each time the selection changes, using the
 * current list and scenario count. New first asks the dialog to pre-save any pending edits. It
 * then shows a small form for a name and a base scenario, copies the chosen base and adds the copy
 * through the model's task manager. Finally it refreshes the list so the new scenario appears
 * selected.
 */
package eltabex.domain.scenario;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Comparator;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JList;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.tasks.AddTask;
import eltabex.gui.ManagerDlg;
import eltabex.gui.RenameAction;
import eltabex.gui.actions.Actions;

import melvotra.gui.GridBagHelper;
import melvotra.gui.guiAction;
import melvotra.gui.guiDialog;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;
import melvotra.util.Task;

/** Implements a selection editor (via the ManagerDlg) for the user to utilize for managing the model's scenarios */
public class EditScenariosAction extends AbstractAction {
	private static final long serialVersionUID = 1L;

	public EditScenariosAction() {
		// Menu text, tooltips and icon are run through Intl.intl or shared helpers, so the same
		// action can serve menus and toolbars.
		putValue(Action.NAME, Intl.intl("Edit Scenarios..."));
		putValue(Action.SHORT_DESCRIPTION, Intl.intl("Edit Scenarios"));
		putValue(Action.LONG_DESCRIPTION, Intl.intl("Edit scenarios for this model."));
		final ImageIcon icon = Actions.createIcon("eltabex/icons/composite16_3.gif");
		putValue(Action.LARGE_ICON_KEY, icon);
		putValue(Action.SMALL_ICON, icon);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		final EltaBex pySim = EltaBex.getApp();
		final PyroMod pyMod = pySim.getMediator();
		// The dialog is owned by the main frame and works on the application's current model.
		run(pySim.getMainFrame(), pyMod);
	}

	public static void run(JFrame owner, PyroMod pyMod) {
		final ManagerDlg<Scenario,ScenarioList> mgrDlg = new ManagerDlg<Scenario,ScenarioList>(owner, Intl.intl("Edit Scenarios"), false);
		// New is always enabled; it runs handleMgrNew with this same dialog, so the created
		// scenario lands in this list.
		guiAction actNew = new guiAction(Intl.intl("New..."), evt -> handleMgrNew(pyMod, mgrDlg));
		// Rename is initialized with the full scenario list before any selection exists.
		RenameAction<Scenario,ScenarioList> actRename = new RenameAction<>(mgrDlg, Intl.intl("Scenario Object"));
		actRename.init(pyMod.getScenarios());
		guiAction actDelete = new guiAction(Intl.intl("Delete"), evt -> mgrDlg.deleteCurrentItem());
		// Activate passes the current list selection to ActivateAction.run; it is disabled when
		// nothing is selected.
		guiAction actActivate = new guiAction(Intl.intl("Activate"), evt -> ActivateAction.run(pyMod, mgrDlg.getSelectedInList()));
		mgrDlg.setSelectionHandler(obj -> {
			final boolean itemIsNull = (null == mgrDlg.getSelectedInList());
			// The count is read fresh on each selection change. With one scenario, 2 > 1 is true
			// and Delete is disabled; with two, 2 > 2 is false and Delete stays enabled.
			final boolean itemIsLast = (2 > pyMod.getScenarios().flatten().size());		// prohibit deletion in the modal dialog if only 1 scenario remains

			actNew.setEnabled(true);
			actRename.setEnabled(!itemIsNull);
			actDelete.setEnabled(!itemIsNull && !itemIsLast);
			actActivate.setEnabled(!itemIsNull);
		});

		// The scenario list is the data source and EditScenariosEditor is the detail pane. The
		// action array sets the button order, and the active scenario is the first item selected.
		mgrDlg.init(pyMod.getScenarios(), new EditScenariosEditor(), null, new guiAction[] {
			actNew,					// setup the actions
			actRename,
			actActivate,
			actDelete,
		}, pyMod.getScenarios().getActive());
		mgrDlg.doModal();
	}

	private static void handleMgrNew(PyroMod pyMod, ManagerDlg<Scenario,ScenarioList> mgrDlg) {
		// If preSave returns false, the new-scenario form is never shown.
		if (!mgrDlg.preSave()) return;

		guiDialog newScenarioDlg = new guiDialog(mgrDlg, Intl.intl("New Scenario"), 9);
		guiPanel dlgPanel = newScenarioDlg.getDialogPane();
		dlgPanel.setLayout(new GridBagLayout());

		final String scenarioNameLabel = Intl.intl("Scenario Name:");
		// The suggested name comes from the model's name generator for Scenario, so the field
		// opens with a proposed name.
		final String defaultName = pyMod.getNames(Scenario.class).generateName();
		final guiTextField scenarioNameField = new guiTextField(defaultName);
		scenarioNameField.setMinChars(1);
		scenarioNameField.setRangeCheck(true);
		// Existing scenarios are sorted by name so the "Based On" list is alphabetical.
		Collection<Scenario> existing = pyMod.getScenarios().getMembers(Scenario.class).stream().sorted(Comparator.comparing(NamedPyroObject::getName)).collect(Collectors.toList());
		final JComboBox<Scenario> scenarioBox = new JComboBox<>(new Vector<>(existing));

		scenarioBox.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				// Cells show the scenario's name rather than its toString form, which includes the
				// hash and disabled set.
				setText(((Scenario) value).getName());
				return this;
			}
		});

		GridBagHelper gbh = new GridBagHelper(dlgPanel);
		gbh.addRow(scenarioNameLabel, scenarioNameField);
		gbh.addRow(Intl.intl("Based On:"), scenarioBox, 1.0);
		gbh.finalizeRows();

		// create the new scenario if OK is clicked
		if (newScenarioDlg.doModal() == 1) {
			// The copy constructor takes the base's disabled set and description, so the new
			// scenario starts with the same objects disabled. The base's name is replaced on the
			// next line.
			Scenario newScenario = new Scenario((Scenario)scenarioBox.getSelectedItem());
			newScenario.setName(scenarioNameField.getValue());
			// The addition goes through an AddTask run by the task manager instead of adding to
			// the list directly.
			Task tsk = new AddTask<>(pyMod.getScenarios(), newScenario);
			pyMod.getTaskManager().exec(tsk, Intl.intl("New Scenario"));
			// The list view is refreshed before select, so the new scenario is already in the view
			// when it is selected.
			mgrDlg.getList().updateModelView(pyMod.getScenarios());
			mgrDlg.getList().select(newScenario);
		}
	}

}
