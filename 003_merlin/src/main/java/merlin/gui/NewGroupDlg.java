package merlin.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Collection;
import java.util.function.Predicate;

import javax.swing.JFrame;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.MerlinData;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;

/**
 * Generic dialog for creating new groups
 * @param <T> The type of node in the group tree dialog applies to
 */
public class NewGroupDlg<T extends Composite> extends guiDialog {
    private MerlinData d_mediator;
    private NodeComboBox<T> d_group;
    private guiTextField d_newGroupFld;

    /**
     * @param owner the owner frame of this dialog
     * @param md the data being operated on
     * @param roots the roots of the group tree
     * @param initial the initially selected group
     * @param type the type of groups wanted
     * @param filter the filter for group selection
     * @param defGroupName the initial value for the name of the new group
     */
    public NewGroupDlg(
        JFrame owner, MerlinData md, final Collection<? extends T> roots, T initial,
        Class<T> type, final Predicate<? super T> filter, String defGroupName) {
        super(owner, Intl.intl("Create Group Node"), 9);
        d_mediator = md;
        d_newGroupFld = new guiTextField(defGroupName);

        // With no explicit initial group, the first selected node of the requested type (children
        // included) is used, if there is one.
        if (initial == null) {
            Collection<? extends T> selected = md.selection.getSelectedWithChildren(type);
            if (!selected.isEmpty()) {
                initial = selected.iterator().next();
            }
        }

        // The supplied roots and filter are captured once. Roots are always listed themselves, so
        // a top-level group can be chosen as the parent.
        NodeComboModel<T> model = new NodeComboModel<T>(d_mediator, type,
            new NodeComboModel.RootFinder<T>() {
                @Override
                public Collection<? extends T> getRoots(MerlinData md) {
                    return roots;
                }

                @Override
                public boolean includeRoot() {
                    return true;
                }

                @Override
                public Predicate<? super T> getFilter(MerlinData md) {
                    return filter;
                }
            });

        d_group = new NodeComboBox<T>(model);

        // Each change of parent replaces the name field with that parent's suggested new group
        // name, which discards anything the user typed.
        d_group.addActionListener(e -> {
            T selected = d_group.getSelectedNode();
            if (selected != null) {
                d_newGroupFld.setText(selected.getNewGroupName());
            }
        });

        // The name is set directly as well as by selection. If the node already holds the
        // selection, the listener may not run.
        if (initial != null) {
            d_group.setSelectedNode(initial);
            d_newGroupFld.setText(initial.getNewGroupName());
        }

        guiPanel p = getDialogPane();
        p.setLayout(new GridBagLayout());

        int row = 0;

        GridBagUtil.add(p, new guiLabel(Intl.intl("Parent Group Node") + ":"),
            0, row, 1, 1, 0, 0, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
        // Only the combo box and the name field get weight, so they take the extra width and the
        // labels keep their size.
        GridBagUtil.add(p, d_group, 1, row++, 1, 1, 0, 6, 0, 0, 1, 1.0, 1.0, GridBagConstraints.WEST);

        GridBagUtil.add(p, new guiLabel(Intl.intl("Group Node Name") + ":"),
            0, row, 1, 1, 6, 0, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(p, d_newGroupFld, 1, row, 1, 1, 6, 6, 0, 0, 1, 1.0, 1.0, GridBagConstraints.WEST);
    }

    /**
     * @return the parent to the new group
     */
    public T getParentGroup() {
        return d_group.getSelectedNode();
    }

    /**
     * @return the group's name
     */
    public String getNewGroupName() {
        return d_newGroupFld.getText();
    }

	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		if (!super.validateData(showWarn, allowModify)) {
			return false;
		}
        else if (getNewGroupName().equals("")) {
            String msg = Intl.intl("Error: Please enter a name for the group node.");
	        showMessageBox(msg);
	        // The dialog stays open after the error, and focus is requested again so the user can
	        // type a name.
	        requestFocusHack();
            return false;
		}
        return true;
	}
}
