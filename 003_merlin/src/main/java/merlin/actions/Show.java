/*
 * Makes objects visible as a single undoable step taken under the data's write lock. run applies
 * it to every selected object, and show lets other code pass any collection.
 */
package merlin.actions;

import java.util.Collection;
import java.util.Collections;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

/**
 * Operation which makes the selected objects visible.
 */
public class Show extends AVisibilityAction {

    public static final UIHook UI_HOOK = new UIHook( new Show(),
                                                     Intl.intl( "Show" ) );

    public Show() {
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        show( app, md, md.selection.getSelected( Object.class ) );
    }

    public static void show( MerlinApp app, MerlinData md, Collection<?> objs ) {
        md.beginWrite();
        try {
            Undo.begin( Intl.intl( "Show" ) );
            // Nothing is hidden here; the empty set fills the hide argument.
            Visibility.setVisibility( md, objs, Collections.EMPTY_SET, true );
            Undo.end( md );
        } finally {
            md.endWrite();
        }
    }
}
