/*
 * A manager dialog for vehicle shapes that shows a VehicleShapesPanel editor and offers new,
 * rename and delete actions. The constructor builds the editor and the action array, and init must
 * be called afterwards to bind the data, the manager and an optional first selection before the
 * dialog is shown. The new action's callback opens a fresh VehicleShapesDlg, calls init on it with
 * the new object, and shows it modally.
 */
package merlin.gui;

import javax.swing.Action;
import javax.swing.JFrame;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.NewObject;
import merlin.data.MerlinData;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.agents.VehicleShapeComp;
import merlin.unitsystem.UnitSystem;

import melvotra.gui.IEditor;

public class VehicleShapesDlg
	extends ManagerDlg<VehicleShape, ManagerDlg.IManager<VehicleShape>>
{	
	private final IEditor<VehicleShape> d_editor;
	private IManager<VehicleShape> d_mgr;
	
	public VehicleShapesDlg( JFrame owner, MerlinData data, UnitSystem uSys )
	{	
		super( owner, Intl.intl("Edit Vehicle Shapes"), VehicleShape.class );
		
		// create editor
		d_editor = new VehicleShapesPanel( data );
		
		// create actions
		String newMsg = Intl.intl("New Vehicle Shape");
		// The new action takes the shape collection and name generator from the MerlinData, a
		// callback for the created object, the name property and a factory for a blank
		// VehicleShape.
		d_actions = new Action[] {
			newAction( new NewActionListener<VehicleShape>(
				new NewObject<VehicleShape>(
					VehicleShape.class, 
		    		md->md.vehicleShapes, md->md.vehicleShapeNameGen,
		    		(mgr,obj)->
		    		{
		    		    // The callback builds a separate dialog from the application's current
		    		    // data, unit system and main frame, not from this dialog's arguments.
		    		    VehicleShapesDlg dlg = new VehicleShapesDlg( 
		    		                MerlinApp.getApp().getMainFrame(),
		    		                MerlinApp.getApp().getData(),
		    		                MerlinApp.getApp().getUnitSystem() );
		    	    	dlg.init( MerlinApp.getApp().getData(), mgr, obj );
		    	    	dlg.doModal();
		    		},
		    		newMsg,
		    		VehicleShape.PROP_NAME, VehicleShapeComp.class, 
		    		md->{
		    			VehicleShape eb = new VehicleShape();
		    			return eb; 
		    		}
		        ) 
			) ),
			new RenameAction( VehicleShape.PROP_NAME, newMsg, md->md.vehicleShapes ),
			new ManagerDlg.DeleteAction()
		};
        // Called here for the freshly built actions and again in init, after super.init has
        // received the editor and actions.
        updateActions();
	}
	
	public void init(
		MerlinData md,
		IManager<VehicleShape> mgr, 
		VehicleShape init )
	{
		d_mgr = mgr;
		super.init( md, d_mgr, d_editor, d_actions );
		updateActions();
		// A null init object leaves the list selection unchanged.
		if( init != null )
		{
			getList().select( init );
		}
	}
}
