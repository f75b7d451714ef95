/*
 * Makes every Floor member of the floors composite visible in one undoable step under the write
 * lock, without hiding anything.
 */
package merlin.actions;

import java.util.Collections;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;

public class ShowAllFloors extends AMerlinOp {

    public static final UIHook UI_HOOK = new UIHook( new ShowAllFloors(),
                                          Intl.intl( "Show All Floors" ) );

    @Override
    public void run(MerlinApp app, MerlinData md) {
        md.beginWrite();
        try {
            Undo.begin( Intl.intl( "Show All Floors" ) );
            // The typed empty list fills the hide argument, so no object is hidden by this call.
            Visibility.setVisibility( md,
                                      md.floors.getMembers( Floor.class ),
                                      Collections.<Floor>emptyList(),
                                      true );
            Undo.end( md );
        } finally {
            md.endWrite();
        }
    }
}
