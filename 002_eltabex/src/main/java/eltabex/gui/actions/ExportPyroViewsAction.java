/*
 * Exports the application's views as a single-line JSON array, with one object for each view that
 * has a camera state, a section box or both. The inherited menu action supplies the chosen file
 * and the views from the mediator. writeViewsFile then flattens the view list. Each camera record
 * becomes location, reference, up, zoom, clip and field-of-view values, and each section box
 * becomes the plane coefficients of its planar faces.
 */
package eltabex.gui.actions;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Optional;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.GeomUtil;
import eltabex.domain.view.CameraState;
import eltabex.domain.view.SectionBox;
import eltabex.domain.view.View;
import eltabex.domain.view.ViewList;
import eltabex.io.IOUtil;

import melvotra.geometry.Plane3d;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPlanarFace;
import melvotra.scene3d.nativebuffered.CameraRecord;
import melvotra.scene3d.nativebuffered.PerspectiveCamera;

/**
* Exports a representation of the views in EltaBex.
* The format is a JSON encoding.
*/
public class ExportPyroViewsAction extends ExportMetaAction {
	private static final long serialVersionUID = 1L;
	
	public static final String EXT = "views";


	public ExportPyroViewsAction() {
		super(
			Intl.intl( "EltaBex Viewpoints..." ),
			Intl.intl( "Exports View Data for 3D Results" ),
			Intl.intl( "Results View Files" ),
			EXT,
			( app, file ) -> {
				// BiConsumer cannot throw checked exceptions, so the IOException is wrapped;
				// ExportMetaAction catches the wrapper and shows an error dialog.
				try {
					writeViewsFile( file, app.getMediator().getViews() );
				}
				catch( IOException e ) {
					throw new RuntimeException( e );
				}
			}
		);
	}
	
	
	/**
	 * This is public and static, so views can be written without the dialog. Try-with-resources
	 * closes the UTF-8 writer even when printing fails, and the catch rethrows the IOException
	 * unchanged.
	 */
	public static void writeViewsFile( File viewsFile, ViewList views ) throws IOException {
		
		try( PrintWriter fWrite = IOUtil.newPrintWriterUTF8( viewsFile ) ) {
			JSONArray objects = toJSONArray( views );
			fWrite.println( objects.toJSONString() );
		}
		catch( IOException e ) {
			throw e;
		}
	}
	
	
	private static JSONArray toJSONArray(ViewList views) {
		JSONArray objects = new JSONArray();
		// Views come from the flattened list, and views with neither camera nor section box data
		// are dropped. The array can therefore be shorter than the list, or empty.
		for( View view : views.flatten() ) {
			toJSON( view ).ifPresent( jsonView -> objects.add( jsonView ) );
		}
		return objects;
	}
	
	
	private static Optional<JSONObject> toJSON( View view ) {
		
		JSONObject obj = new JSONObject();
		obj.put( "type", "camera_view" );
		obj.put( "name", view.getName() );
		
		CameraState cs = view.get( View.PROP_CAMERA );
		if( cs != null ) {
			JSONObject state = toJSON( cs.getCameraRecord() );
			obj.put( "state", state );
		}
		SectionBox sb = view.get( View.PROP_SECTION_BOX );
		if( sb != null ) {
			JSONArray sectionBox = toJSON( view.get( View.PROP_SECTION_BOX ) );
			obj.put( "sectionBox", sectionBox );
		}
		
		// Only the type and name would be present here, so the view is left out of the export.
		if( cs == null && sb == null ) {
			return Optional.empty();
		}
		else {
			return Optional.of( obj );
		}
	}
	
	
	private static JSONArray toJSON( SectionBox section ) {
		JSONArray sbArray = new JSONArray();
		
		// The section geometry is flattened, taken in local coordinates and split into planar
		// faces, so the array has one entry per planar face found.
		IGeom geom = section.getGeom().flatten().getLocalGeom();
		List<? extends IPlanarFace> faces = GeomUtil.explode( geom, IPlanarFace.class );
		
		for( IPlanarFace face : faces ) {
			sbArray.add( toJSON( face ) );
		}
		return sbArray;
	}
	
	
	private static JSONObject toJSON( IPlanarFace face ) {
		JSONObject jsnode = new JSONObject();
		// Each face is written as the four plane coefficients x, y, z and w returned by
		// getPlane(true).
		Plane3d p3d = face.getPlane( true );
		jsnode.put( "x", p3d.x );
		jsnode.put( "y", p3d.y );
		jsnode.put( "z", p3d.z );
		jsnode.put( "w", p3d.w );
		return jsnode;
	}
	
	
	private static JSONObject toJSON( CameraRecord cr ) {
		JSONObject jsnode = new JSONObject();
		
		jsnode.put( "loc", toArray( cr.loc ) );
		jsnode.put( "ref", toArray( cr.ref ) );
		jsnode.put( "up", toArray( cr.up ) );
		
		jsnode.put( "zoom", cr.zoom );
		jsnode.put( "zoomloc", toArray( cr.zoomLoc ) );
		
		jsnode.put( "near", cr.near );
		jsnode.put( "far", cr.far );
		
		// Only perspective frustums carry a field of view. Any other frustum gets a fixed 45
		// degrees written in radians, about 0.785.
		if( cr.frustum instanceof PerspectiveCamera.FrustumRecord ) {
			PerspectiveCamera.FrustumRecord pfr = (PerspectiveCamera.FrustumRecord) cr.frustum;
			jsnode.put( "fov", pfr.fov );
		}
		else {
			jsnode.put( "fov", Math.toRadians( 45.0 ) );
		}
		
		return jsnode;
	}
	
}
