/*
 * Holds a local, insertion-ordered copy of the session's selection. select and deselect only
 * forward to Session.setSelected. The set itself changes only through selected, deselected and
 * synced, which Session calls while handling selection events or resyncing, so a select call is
 * not visible in isSelected until that event has been handled.
 */
package results.nativebuffered.session;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;

import results.api.ISelection;

public class Selection implements ISelection {
    private final Set<Object> d_selectionSet = new LinkedHashSet<>();
    private final Session d_session;

    public Selection(Session session) {
        d_session = session;
    }

    @Override
    public void select(Object obj) {
        selectAll(Collections.singleton(obj));
    }

    @Override
    public void selectAll(Collection<?> objs) {
        d_session.setSelected(objs, true);
    }

    @Override
    public void deselect(Object obj) {
        deselectAll(Collections.singleton(obj));
    }

    @Override
    public void deselectAll(Collection<?> objs) {
        d_session.setSelected(objs, false);
    }

    @Override
    public boolean isSelected(Object o) {
        // A null argument is answered by isEmpty() rather than by a membership test.
        if (o == null) return isEmpty();
        return d_selectionSet.contains(o);
    }

    @Override
    public Set<?> getSelection() {
        // Returns the live set, not a copy, so callers see later changes.
        return d_selectionSet;
    }

    @Override
    public <T> Collection<T> flatten(Class<T> type) {
        return Collections.emptySet();
    }

    @Override
    public <T> Collection<T> flatten(Class<T> type, Predicate<T> filter) {
        return Collections.emptySet();
    }

    protected void selected(Collection<Object> objs) {
        d_selectionSet.addAll(objs);
    }

    protected void deselected(Collection<Object> objs) {
        d_selectionSet.removeAll(objs);
    }

    protected void synced(Collection<Object> newSel) {
        d_selectionSet.clear();
        d_selectionSet.addAll(newSel);
    }
}
