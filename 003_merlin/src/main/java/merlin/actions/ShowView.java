/*
 * Applies a selected view object's camera state to the model view's camera. The action subscribes
 * to selection changes for IViewObj. It is enabled only when isExclusive( IViewObj.class ) holds
 * for the selection and exactly one view object is selected. run then reads that view under the
 * read lock and passes it to showIn3DView.
 */
package merlin.actions;

import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.camera.IViewObj;

import melvotra.util.Events;
import melvotra.util.IEventObserver;

public class ShowView extends AMerlinOp implements IEventObserver {

    public static final UIHook CONTEXT_HOOK
            = new UIHook( new ShowView(),
                          Intl.intl( "Show in 3D View,-,Shows the 3D view from the view's perspective." ),
                          1 );

    public ShowView() {
        SelectionObserver.add( this, IViewObj.class );
        update( null );
    }

    @Override
    public void update( Events events ) {
        setEnabled( getEnabled() );
    }

    private boolean getEnabled() {
        MerlinData md = MerlinApp.getApp().getData();
        if( !md.selection.isExclusive( IViewObj.class ) ) return false;

        Set<IViewObj> sel = md.selection.getSelected( IViewObj.class );
        return sel.size() == 1;
    }

    @Override
    public void run( MerlinApp app, MerlinData md ) {
        md.beginRead();
        try {
            Set<IViewObj> selCameras = md.selection.getSelected( IViewObj.class );
            // Returning early still releases the read lock through the finally block.
            if( selCameras.isEmpty() ) return;

            IViewObj cam = selCameras.iterator().next();
            showIn3DView( md, cam );
        } finally {
            md.endRead();
        }
    }

    public static void showIn3DView( MerlinData md, IViewObj cam  ) {
        MerlinApp.getApp().getModelView().applyCamera( cam.getCameraState() );
    }
}
