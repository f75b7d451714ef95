/*
 * Provides a manager dialog for occupant profiles, built on ManagerDlg, with new, library, rename
 * and delete actions in that order in d_actions. The actions stay disabled until init supplies a
 * manager. When the edited profile was modified, validation can warn that occupants derived from
 * it override some of the changed properties locally. The warning is informational only and never
 * blocks validation, and a preference can switch it off.
 */
package merlin.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinPrefs;
import merlin.actions.NewObject;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.property.INamedProp;
import merlin.unitsystem.UnitSystem;

import melvotra.gui.GridBagHelper;
import melvotra.gui.IEditor;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiPanel;
import melvotra.util.IPropertySet;

public class ProfilesDlg extends ManagerDlg<OccProfile, ManagerDlg.IManager<OccProfile>> {

	private final IEditor<OccProfile> d_editor;
	/**
	 * Null until init runs; updateActions uses it to keep every action it controls disabled before
	 * then.
	 */
	private ManagerDlg.IManager<OccProfile> d_mgr;

	public ProfilesDlg(JFrame owner, UnitSystem uSys) {
		super(owner, Intl.intl("Edit Profiles"), OccProfile.class);
		
		d_editor = new ProfilesPanel(owner);
		
		String newMsg = Intl.intl("New Profile");
		d_actions = new Action[] {
			newAction(new NewActionListener(NewObject.NEW_PROFILE_OP)),
			new ManagerDlg.LibraryAction(),
			new RenameAction(OccProfile.PROP_NAME, newMsg, md -> md.profiles),			
			new ManagerDlg.DeleteAction()
		};
		// Runs while d_mgr is still null, so new, library and delete start disabled.
		updateActions();
	}
	
	@Override
	protected boolean validateEditor(IEditor<OccProfile> editor, boolean showWarn, boolean allowModify) {
		// Read before the base validation runs, so the warning depends on the editor's state on
		// entry.
		final boolean modified = d_editor.isModified();

		if (!super.validateEditor(editor, showWarn, allowModify)) {
			return false;
		}
		
		if (modified) {
			// d_edix is the index of the profile being edited; a null item there skips the profile
			// check.
			int ix = d_edix;

			final OccProfile prof = getList().getItem(ix);
			if (prof != null && !validateProfile(prof, showWarn, allowModify)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Always returns true when it gets past the showWarn check. The dialog only informs, so
	 * callers never see a failure from it.
	 */
	protected boolean validateProfile(OccProfile prof, boolean showWarn, boolean allowModify) {
		if (!showWarn) {
			return true;
		}
		
		boolean showProfWarn = MerlinPrefs.getBoolean(MerlinPrefs.ShowCustomProfilesWarning);
		if (showProfWarn) {
			// All agent and profile reads happen under the data read lock, and the finally block
			// releases it even if building the message throws.
			getMerlinData().beginRead();
			try {
				final Map<INamedProp, List<EgressAgent>> localPropMap = getLocalPropsMap(prof);
				if (!localPropMap.isEmpty()) {
					final String msg;
					// One changed property gets a message naming that property, with the
					// occupant's name for a single agent or a count for several.
					if (localPropMap.size() == 1) {
						Map.Entry<INamedProp, List<EgressAgent>> entry = localPropMap.entrySet().iterator().next();
						String dispName = entry.getKey().getDisplayName();
						if (entry.getValue().size() == 1) {
							msg = String.format(
									Intl.intl("Occupant <b>%1$s</b> has a custom <b>%2$s</b> defined and will not be<br>affected by the %3$s change."),
									entry.getValue().get(0).getName(), dispName, dispName);
						} else {
							msg = String
									.format(Intl.intl("%1$d occupants have a custom <b>%2$s</b> defined and will not be<br>affected by the %3$s change."),
											entry.getValue().size(), dispName, dispName);
						}
					} else {
						// With several properties, agents are counted once each. Example: A
						// overridden by X and Y and B overridden by Y gives {X, Y}, so "2
						// occupants".
						Set<EgressAgent> modifiedAgents = new HashSet<>();
						for (List<EgressAgent> list : localPropMap.values()) {
							modifiedAgents.addAll(list);
						}
						if (modifiedAgents.size() == 1) {
							msg = String.format(
									Intl.intl("Occupant <b>%s</b> has custom profile parameters defined and might not be<br>affected by the profile changes."),
									modifiedAgents.iterator().next().getName());
						} else {
							msg = String.format(
									Intl.intl("%d occupants have profile parameters defined and might not be<br>affected by the profile changes."),
									modifiedAgents.size());
						}
					}

					final guiCheckBox neverShowCB = new guiCheckBox(Intl.intl("Do not show this message again."));
					
					final guiPanel panel = new guiPanel();
					final GridBagHelper gb = new GridBagHelper(panel);
					gb.addFilledRow("<html>" + msg + "</html>");
					gb.addFilledRow(neverShowCB);
					gb.finalizeRows();
					
					JOptionPane.showMessageDialog(this, panel,
							Intl.intl("Custom Agents"), JOptionPane.WARNING_MESSAGE);

					// The checkbox is stored inverted, since checked means stop showing.
					MerlinPrefs.set(MerlinPrefs.ShowCustomProfilesWarning, !neverShowCB.isSelected());
				}
			} finally {
				getMerlinData().endRead();
			}
		}
		
		return true;
	}

	/**
	 * Maps each changed property to the agents whose profile's parent is this exact profile,
	 * compared by reference, and that define that property locally. Changes that are not
	 * IPropertySet.Prop are ignored.
	 */
	private Map<INamedProp, List<EgressAgent>> getLocalPropsMap(OccProfile prof) {
		final Collection<INamedProp> changes = ((ProfilesPanel)d_editor).getChanges(prof);
		if (changes.isEmpty()) {
			return Collections.emptyMap();
		}
		
		Map<INamedProp, List<EgressAgent>> localPropMap = new HashMap<INamedProp, List<EgressAgent>>();
		for (EgressAgent agent : getMerlinData().agents.getDeepMembers(EgressAgent.class)) {
			if (agent.getProfile().getProfParent() == prof) {
				for (INamedProp prop : changes) {
					if (prop instanceof IPropertySet.Prop) {
						if (agent.getProfile().isDefinedLocally((IPropertySet.Prop)prop)) {
							localPropMap.computeIfAbsent(prop, k -> new ArrayList<>()).add(agent);
						}
					}
				}
			}
		}
		
		return localPropMap;
	}

	public void init(MerlinData md, ManagerDlg.IManager<OccProfile> mgr, OccProfile init) {
		// Stored before super.init so the manager is already set when the base dialog is
		// initialised, and before updateActions reads it.
		d_mgr = mgr;
		super.init(md, d_mgr, d_editor, d_actions);
		updateActions();

		if (init != null) {
			getList().select(init);
		}
	}

	@Override
	public void updateActions() {
		// Index 2, rename, is not managed here.
		d_actions[0].setEnabled(d_mgr != null); // new
		d_actions[1].setEnabled(d_mgr != null && getList().getSelectedIx() > -1); // library
		// Delete needs a selection and more than one item, so the last remaining profile cannot be
		// deleted.
		d_actions[3].setEnabled(d_mgr != null && getList().getSelectedIx() > -1 && getList().getNumItems() > 1); // delete
	}
}
