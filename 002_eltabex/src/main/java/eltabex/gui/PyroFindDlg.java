/*
 * Finds named objects in a PyroMod domain for the library's find dialog. find keeps the domain's
 * selectable members that are NamedPyroObject and whose names contain the query, ignoring case.
 * selectNext and selectAll each run a SelectTask through the domain's task manager. One selects
 * the next match from the inherited iterator; the other selects the inherited selection.
 */
package eltabex.gui;

import java.awt.Window;
import java.util.Collection;
import java.util.Collections;
import java.util.stream.Collectors;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.tasks.SelectTask;

import melvotra.gui.dialogs.AFindDlg;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiLabel;

public class PyroFindDlg extends AFindDlg<NamedPyroObject, PyroMod> {
    private static final long serialVersionUID = 2717303226830472259L;

    public PyroFindDlg(Window owner, PyroMod domain) {
        super(owner, domain);
    }
    
    @Override
    public void perform(guiComboBox<String> findFld, guiLabel message, ActionAfterQuery action) {
        run(findFld, message, action) ;
    }

    @Override
    protected Collection<NamedPyroObject> find(String query) {
        // A blank or all-space query matches nothing and skips the scan of members.
        if (query.trim().isEmpty()) {
            return Collections.emptySet() ;
        }
        
        // case-insensitive match on the object name
        return getDomain().getSelectableMembers().stream().filter((obj) -> obj instanceof NamedPyroObject)
                                                          .map((obj) -> (NamedPyroObject)obj)
                                                          .filter((named) -> named.getName().toLowerCase().contains(query.toLowerCase()))
                                                          .collect(Collectors.toList()) ;
    }

    @Override
    protected void selectNext() {
        // Once the iterator is used up, a further call does nothing.
        if (!getIterator().hasNext()) {
            return ;
        }
        
        getDomain().getTaskManager().exec(new SelectTask(getDomain(),
                                                         getIterator().next()),
                                          Intl.intl("Find"),
                                          20) ;
    }

    @Override
    protected void selectAll() {
        getDomain().getTaskManager().exec(new SelectTask(getDomain(), getSelection()),
                                          Intl.intl("Find"),
                                          20) ;
    }
}
