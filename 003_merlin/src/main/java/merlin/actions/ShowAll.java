/*
 * Runs under the write lock as one undo step named Show All, passing the model's direct children
 * as the objects to show and an empty set as the objects to hide.
 */
package merlin.actions;

import java.util.Collection;
import java.util.Collections;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

/**
 * Operation which makes all top-level objects of the model visible.
 */
public class ShowAll extends AVisibilityAction {

    public static final UIHook UI_HOOK = new UIHook( new ShowAll(),
                                                     Intl.intl( "Show All" ) );

    public ShowAll() {
        super( true );
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        md.beginWrite();
        try {
            Undo.begin( Intl.intl( "Show All" ) );
            Collection<?> toShow = md.getChildren();
            Visibility.setVisibility( md, toShow, Collections.EMPTY_SET, true );
            Undo.end( md );
        } finally {
            md.endWrite();
        }

    }
}
