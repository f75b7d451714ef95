/*
 * Filter command: makes the selected objects visible and passes all of the data's children as
 * objects to hide, as one undo step under the write lock.
 */
package merlin.actions;

import java.util.Collection;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

public class FilterVisible extends AVisibilityAction {

    public static final UIHook UI_HOOK = new UIHook(new FilterVisible(), Intl
            .intl("Filter"));

    @Override
    public void run(MerlinApp app, MerlinData md) {
        filter(app, md, md.selection.getSelected(Object.class));
    }

    public static void filter(MerlinApp app, MerlinData md, Collection<?> toShow) {
        md.beginWrite();
        // The try/finally releases the write lock even if the visibility change throws; Undo.end
        // is then skipped.
        try {
            Undo.begin(Intl.intl("Filter"));
            Collection<?> toHide = md.getChildren();
            Visibility.setVisibility(md, toShow, toHide, true);
            Undo.end(md);
        } finally {
            md.endWrite();
        }
    }

}
