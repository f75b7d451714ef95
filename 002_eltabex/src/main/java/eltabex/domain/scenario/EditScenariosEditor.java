/*
 * Shows a scenario's details inside the manager dialog: its read-only ID, an editable description,
 * and a sorted list of the objects it disables. init fills the fields from a scenario. commit
 * writes back only the description and clears the panel's modified flag. Modification tracking and
 * observer registration are delegated to the root panel.
 */
package eltabex.domain.scenario;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observer;

import javax.swing.Box;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import eltabex.Intl;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;

import melvotra.gui.GridBagHelper;
import melvotra.gui.IEditor;
import melvotra.gui.TitleSeparator;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;

public class EditScenariosEditor implements IEditor<Scenario> {
	private final guiPanel d_rootPanel = new guiPanel(new GridBagLayout());

	private final guiTextField d_descriptionField = new guiTextField();
	private final guiTextField d_scenarioName = new guiTextField();
	private final JTextArea d_objsArea;

	// constructor builds the editor's fields and layout
	public EditScenariosEditor() {
		// The name is shown but cannot be edited here; renaming happens elsewhere.
		d_scenarioName.setEditable(false);
		// Five visible rows; longer lists scroll inside the JScrollPane.
		d_objsArea = new JTextArea(5, 0);
		d_objsArea.setEditable(false);

		GridBagHelper gbh = new GridBagHelper(d_rootPanel);
		gbh.addRow(Intl.intl("Scenario ID:"), d_scenarioName, 100.0, GridBagConstraints.HORIZONTAL);
		gbh.addRow(Intl.intl("Description:"), d_descriptionField, 100.0, GridBagConstraints.HORIZONTAL);
		gbh.addFilledRow(new TitleSeparator(Intl.intl("Objects")));
		gbh.addFilledRow(new JScrollPane(d_objsArea));
		// A 300-pixel strut keeps the panel from shrinking narrower than that.
		gbh.addFilledRow(Box.createHorizontalStrut(300));

		gbh.finalizeRows();
	}

	@Override
	public void init(Scenario dataObj) {
		d_scenarioName.setValue(dataObj.getName());
		d_descriptionField.setValue(dataObj.getDescription());
		List<String> paths = getScenarioObjectPaths(dataObj);
		d_objsArea.setText(String.join("\n", paths));
		// Moves the caret back to the top so the first path is visible after the text is replaced.
		d_objsArea.setCaretPosition(0);
	}

	/**
	 * Builds one slash-separated hierarchy path per disabled object and skips the path's first
	 * element. A path of [root, Grids, G1] becomes "Grids/G1"; unnamed elements appear as their
	 * class name. The result is sorted alphabetically.
	 */
	private List<String> getScenarioObjectPaths(Scenario dataObj) {
		List<String> paths = new ArrayList<>();
		for (IPyroObject obj : dataObj.getDisabledObjs()) {
			StringBuffer sb = new StringBuffer();
			IPyroObject[] path = Hierarchy.getPath(obj);
			for (int i = 1; i < path.length; ++i) {
				IPyroObject pathObj = path[i];
				if (i > 1) sb.append("/");
				if (pathObj instanceof NamedPyroObject)
					sb.append(((NamedPyroObject)pathObj).getName());
				else
					sb.append(pathObj.getClass().getName());
			}
			paths.add(sb.toString());
		}
		Collections.sort(paths);
		return paths;
	}

	@Override
	public Scenario commit(Scenario dataObj) {
		// Only the description is copied back; setDescription fires a change event only when the
		// value actually differs.
		dataObj.setDescription(d_descriptionField.getValue());
		// Clears the modified flag so isModified reports false until the user edits again.
		d_rootPanel.setModified(false);
		return dataObj;
	}

	@Override
	public guiPanel getEditorPanel() {
		return d_rootPanel;
	}

	@Override
	public boolean isModified() {
		return d_rootPanel.isModified();
	}

	@Override
	public void addObserver(Observer o) {
		d_rootPanel.addObserver(o);
	}

	@Override
	public void removeObserver(Observer o) {
		d_rootPanel.removeObserver(o);
	}

}
