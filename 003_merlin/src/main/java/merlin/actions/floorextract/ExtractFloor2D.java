package merlin.actions.floorextract;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import melvotra.util.CancelledException;
import merlin.actions.CloseGapsAction;
import merlin.actions.SubtractAction;
import merlin.actions.Undo;
import merlin.builders.NewCompUtil;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.geom.EgressRoom;
import merlin.geom.GeomUtil;
import merlin.geom.ModelConstrictor;

import melvotra.geometry.AABox;
import melvotra.geometry.AABoxTest;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Util;
import melvotra.geometry.nmt.Edge;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.FaceLoop;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.nmt.Vertex;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.search.CollResult;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.gui.guiProgressMonitor;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.util.IdentityHashSet;
import melvotra.util.TaskProgress;
import melvotra.util.theUtil;

/**
 * AMerlinOp to extract the room region at the pick location.
 * 
 *  @see {@link ExtractFloor2DSel}
 */
public class ExtractFloor2D extends AMerlinOp
{
	/**
	 * Shared with the progress monitor and checked by checkCancelled during the search loops.
	 */
	private final TaskProgress d_progress = new TaskProgress();
	
	private Point3d d_pickLoc = null;
	private boolean d_searchHidden = false;
	private double d_closeGapSize = Util.inchesToMeters( 1 );
	
	/**
	 * Creates the extraction operation
	 * @param pickLoc      the location inside the room to extract
	 * @param closeGapSize the maximum gap size to close in the extracted outline
	 */
	public ExtractFloor2D( Point3d pickLoc, double closeGapSize )
	{
		d_pickLoc = pickLoc;
		d_closeGapSize = closeGapSize;
	}
	
	public TaskProgress getProgress() { return d_progress; }
	
	protected void checkCancelled() throws CancelledException { super.checkCancelled( d_progress ); }
	
	@Override
	public void run( MerlinApp app, MerlinData md )
	{
		if( d_pickLoc==null )
			return;
		
		d_progress.reset();
		guiProgressMonitor pm = new guiProgressMonitor( app.getMainFrame(), Intl.intl( "Extracting Room" ), true, d_progress );
		pm.begin();
		try
		{
			EgressRoom room = null;
			md.beginRead();
			try
			{
				// A cancel leaves room null, so the write phase below is skipped and nothing is
				// added to the model.
				room = extractRoom( md );
			}
			catch( CancelledException e ) {}
			finally
			{
				md.endRead();
			}
			if( room==null )
				return;
			
			md.beginWrite();
			try
			{
				Undo.begin( Intl.intl( "Extract Room" ) );
				
				final EgressRoom newRoom = room;
				room.setColor( theUtil.newRandomColor() );
				// Advances the name generator only after extractRoom has used getCurrentName, so
				// the next room gets a fresh name.
				md.roomNameGen.nextName();
				
				// Set up cleanup list and selection processor for SubtractAction
				List<EgressRoom> toClean   = new ArrayList<>();
				toClean.add( newRoom );
				
				List<EgressRoom> toSelect = new ArrayList<>();
				BiConsumer<EgressRoom,EgressRoom> selectFunc
				= (parentRoom,childRoom)->{
					// Only pieces split off from the new room are reselected when the subtraction
					// removes the room itself.
					if( parentRoom.equals( newRoom ) )
						toSelect.add( childRoom );
				};
				
				// Add new room
				NewCompUtil.addEgressComp( md, false, newRoom );
				
				// Fix overlaps
				SubtractAction.subtract( app, md, 0, toClean::add, selectFunc, newRoom );

				// Update GUI selection
				if( newRoom.getDomain()==md )
					md.selection.set( room );
				else
					md.selection.set( toSelect );
				
				// Cleanup rooms created or modified by the subtraction
				EgressRoom.cleanup( md, toClean );
	
				Undo.end( md );
			}
			finally
			{
				md.endWrite();
			}
		}
		finally
		{
			pm.end();
		}
	}
	
	private EgressRoom extractRoom( MerlinData md ) throws CancelledException
	{
		Face extractedFace = extract( md );
		if( extractedFace==null )
			return null;
		
		// Create new room model
		Model model = new Model();
		// Every edge of the extracted face starts in group 0, which isBoundaryEdge uses to tell
		// outline edges apart.
		model.addFace( extractedFace, new int[] { 0 } );
		
		// Set group membership for edges/vertices
		int[] boundGroup    = { 1 };
		int[] nonBoundGroup = { 0 };
		
		for( Edge edge : model.getEdges() )
		{
			edge.groups = isBoundaryEdge( edge ) ? boundGroup : nonBoundGroup;
		}
		
		for( Vertex vert : model.getVerts() )
		{
			vert.groups = nonBoundGroup;
		}
		
		// Create the room
		EgressRoom room = new EgressRoom( md.roomNameGen.getCurrentName(), model );
		return room;
	}
	
	private static boolean isBoundaryEdge( Edge edge )
	{
		// An edge is a boundary if it is in group 0 and has any face, or if it is not in group 0
		// and bounds exactly one face.
		return (edge.partOfGroup( 0 ) && !edge.faces.isEmpty())
		    || (!edge.partOfGroup( 0 ) && edge.faces.size()==1);
	}
	
	// Close gaps in the model and return the face at the pick location
	private Face closeGaps( Model model )
	{
		model = CloseGapsAction.closeGaps( model, d_closeGapSize, new ModelConstrictor.IEdgeClassifier(){
			@Override
			public boolean isBoundary( Edge edge )
			{
				// Only edges from imported geometry (group 1) count as boundaries when gaps are
				// closed.
				return edge.partOfGroup( 1 );
			}
			@Override
			public boolean isInternal( Edge edge )
			{
				return false;
			}
			@Override
			public boolean canSplit( Edge edge )
			{
				return true;
			}
		} );
				
		// Can return null if the pick point falls in no face once gaps are closed.
		return model.findFace( d_pickLoc );
	}
	
	// Return the outline Face, or null if no starting face was found
	private Face extract( MerlinData md ) throws CancelledException
	{
		// Calculate global search boundary
		AABox globalBB = new AABox();
		// Builds the Z range and the first XY extent only from visible meshes, meaning geometry
		// with at least one 2D primitive.
		for( ImportedGeom geom : md.sceneGeom.getDeepMembers( ImportedGeom.class ) )
		{
			checkCancelled();
			
			// Only include meshes
			if( geom.getGeom().getNumPrims( 2 )<=0 )
				continue;
			
			// Skip hidden geometry
			if( !d_searchHidden && !md.isVisible( geom ) )
				continue;
			
			globalBB.add( geom.getBounds() );
		}
		
		// Get starting model
		final int outerid = 0; // Outer faces have edges in group 0
		Model model = ExtractFloor2DSel.getStartModel( globalBB, d_pickLoc.z, outerid );
		if( model==null )
			return null;
		
		// Find starting face to obtain room outline
		Face testFace = model.findFace( d_pickLoc );
		if( testFace==null )
			return null;
		
		// Reset globalBB size to encompass the entire found face (for efficiency)
		AABox faceBounds = testFace.getBounds();
		// Keeps the full scene Z range but shrinks XY to the starting face, so later searches stay
		// within it.
		globalBB = new AABox( faceBounds.getMinX(), faceBounds.getMinY(), globalBB.getMinZ()
		                    , faceBounds.getMaxX(), faceBounds.getMaxY(), globalBB.getMaxZ() );

		// Setup for search loop...
		//
		// Projection matrix: keeps X and Y and moves every point onto the plane z = pick height
		Matrix4d projectionXform = new Matrix4d( 1.0, 0.0, 0.0, 0.0
		                                       , 0.0, 1.0, 0.0, 0.0
		                                       , 0.0, 0.0, 0.0, d_pickLoc.z
		                                       , 0.0, 0.0, 0.0, 1.0 );

		final int groupid = 1; // Edges from imported geometry will be in group 1
		
		Set<ImportedGeom> closedGeoms = new IdentityHashSet<>();
		
		final int maxit = 100;
		// Each pass widens the search square around the pick point; at pass 100 it reaches the
		// full extent of globalBB.
		for( int it=1; it<=maxit; it++ )
		{
			// Find geoms that intersect the enlarged bounding box
			//
			// It is an error to set edges for an imported geom multiple times
			// I will keep track of the set geometry to avoid this...
			Collection<ImportedGeom> searchSet = getSearchSet( md, globalBB, it, maxit, closedGeoms );
			
			// Sort geoms by proximity to test point
			Collection<ImportedGeom> sortedGeoms = sortGeoms( md, searchSet );
			
			// Load projected edges from geometry into the current model
			Iterator<ImportedGeom> lineIt = sortedGeoms.iterator();
			while( lineIt.hasNext() )
			{
				checkCancelled();
				ImportedGeom startGeom = lineIt.next();
				
				// Add curves for this geom (and keep track of current geometry...
				if( !closedGeoms.add( startGeom ) )
					continue; // ...and skip geometry that is already in the model
				
				List<LineSeg> projCurves = getProjCurves( md, startGeom, projectionXform );
				for( LineSeg ls : projCurves )
				{
					GeomUtil.addCurveToModel( ls, model, groupid, 0 );
				}
				
				// Test new model
				Face face = model.findFace( d_pickLoc );
				// The pick point is still in a face bounded by the outer frame, so the room is not
				// yet enclosed and more geometry is needed.
				if( isOuterFace( face, outerid ) )
				{
					// Remove all faces except the one at the pick location
					if( model.getFaces().size()>1 )
					{
						for( Face otherFace : new ArrayList<>( model.getFaces() ) )
						{
							if( otherFace!=face )
								model.deleteFace( otherFace, true, true );
						}
					}
					
					// Remaining geometry in this pass is processed in order of distance from the
					// pick point.
					continue; // Keep adding sorted geoms...
				}

				// Complete the shape by adding geom on the current Z layer
				return completeFace( md, model, face, groupid, outerid, projectionXform, globalBB, closedGeoms );
			}
		}
		
		// Reached only when no pass encloses the pick point; gaps are closed on whatever model was
		// built.
		return closeGaps( model );
	}
	
	public static boolean isFiltered( MerlinData md, ImportedGeom o )
	{
		// Ignore per object
		if( o.isIgnoredInModelGeneration() )
			return true;
		
		AABox bounds = null;
		
		// Keep if any visible floor contains at least part of the object
		for( Floor floor : md.floors.getMembers( Floor.class ) )
		{
			if( !floor.isVisible() )
				continue;
			ConvexHull ch = md.floors.getClippingRegion( floor );
			
			if( bounds==null )
				bounds = o.getBounds().scale( 1.000001 );
			
			if( ch.containsAtLeastPart( bounds ) )
				return false;
		}
		
		// Geometry that touches no visible floor is filtered out, and so is everything when no
		// floor is visible.
		return true;
	}
	
	public static Collection<ImportedGeom> findSceneGeom( final MerlinData md, ITest<AABox> test, boolean searchHidden )
	{
		final Predicate<ImportedGeom> filter = new Predicate<ImportedGeom>(){
			@Override
			public boolean test( ImportedGeom o ) { return !isFiltered( md, o ); }
		};
		
		CollResult<IDisplayableGeomSrc,ImportedGeom> result = new CollResult<>( ImportedGeom.class, filter );
		md.geomLocation.getLocator().find( test, result, searchHidden ? 1 : 0 );
		
		return new ArrayList<>( result.coll );
	}
	
	private static boolean isOuterFace( Face face, int outerid )
	{
		FaceLoop outerLoop = face.outerLoop();
		// The first edge of the outer loop decides the face type; a loop with no edges never
		// counts as outer.
		return !outerLoop.edges.isEmpty() && outerLoop.edges.get( 0 ).edge.partOfGroup( outerid );
	}
	
	private static void setZExtents( AABox bb, double minz, double maxz )
	{
		Point3d min = bb.getMin();
		Point3d max = bb.getMax();
		min.z = minz;
		max.z = maxz;
		bb.set( min, max );
	}
	
	private Face completeFace( MerlinData md, Model model, Face inputFace, int testID, int globalFaceID, Matrix4d projXform, AABox globalBB, Set<ImportedGeom> closedGeoms )
		throws CancelledException
	{
		// Setup search box with the Z range of the entire scene geometry
		AABox bb = new AABox( inputFace.getBounds() );
		// Spans the whole scene height so geometry above or below the pick height still adds
		// projected edges.
		setZExtents( bb, globalBB.getMinZ(), globalBB.getMaxZ() );
		
		ITest<AABox> test = (ITest)new AABoxTest( bb, 1e-6 );
		Collection<ImportedGeom> igeoms = findSceneGeom( md, test, d_searchHidden );
		
		for( ImportedGeom geom : igeoms )
		{
			// Skip boundaries we already have in the model
			if( closedGeoms.contains( geom ) )
				continue;
			
			// Add curves for another geom
			for( LineSeg ls : getProjCurves( md, geom, projXform ) )
			{
				GeomUtil.addCurveToModel( ls, model, testID, 0 );
			}
			
			// Cleanup any extra faces
			if( model.getFaces().size()>1 )
			{
				// Only the face under the pick point is kept after each geometry is added, so the
				// model stays a single face.
				Face face = model.findFace( d_pickLoc );
				for( Face otherFace : new ArrayList<>( model.getFaces() ) )
				{
					if( otherFace!=face )
						model.deleteFace( otherFace, true, true );
				}
			}
		}
		
		// Close any gaps from poorly-constructed input models
		return closeGaps( model );
	}

	private static List<LineSeg> getProjCurves( MerlinData md, ImportedGeom geom, Matrix4d projXform )
	{
		final Collection<LineSeg> curves = getCurves( md, geom );
		final List<LineSeg> projCurves = new ArrayList<>( curves.size() );

		TransformInfo ti = new TransformInfo( projXform );
		for( LineSeg curve : curves )
		{
			// Projection flattens each segment to z = pick height, so all geometry lies in one
			// plane.
			LineSeg projCurve = curve.transform( ti, 0 );
			projCurves.add (projCurve );
		}
		
		return projCurves;
	}

	private Collection<ImportedGeom> getSearchSet( MerlinData md, AABox globalBB, int iteration, int maxIterations, final Set<ImportedGeom> closed )
		throws CancelledException
	{
		// Linear interp an AABox bounding box from the pick Line to the given bb
		double mult = (double)iteration/(double)maxIterations;
		final double dx = globalBB.getWidth()*mult;
		final double dy = globalBB.getDepth()*mult;
		final double dist = Math.max( dx, dy );
		
		AABox searchBox = new AABox(
			d_pickLoc.x-dist
		, d_pickLoc.y-dist
		,globalBB.getMinZ()
		,d_pickLoc.x+dist
		,d_pickLoc.y+dist
		,globalBB.getMaxZ() );
		
		ITest<AABox> test = (ITest)new AABoxTest( searchBox, 1e-6 );
		final List<ImportedGeom> geoms = new ArrayList<>();
		IResult<IDisplayableGeomSrc> result = new IResult<IDisplayableGeomSrc>()
		{
			@Override
			public void mark( IDisplayableGeomSrc obj, Containment ctmt )
			{
				if( !(obj instanceof ImportedGeom) || closed.contains( obj ) )
					return;
				
				if( isFiltered( md, (ImportedGeom)obj ) )
					return;
				
				geoms.add( (ImportedGeom)obj );
			}
		};
		
		md.geomLocation.getLocator().find( test, result, d_searchHidden ? 1 : 0 );
		if( geoms.isEmpty() )
			return Collections.emptyList();
		
		return geoms;
	}
	
	private static Collection<LineSeg> getCurves( MerlinData md, ImportedGeom obj )
	{
		final IGeom geom = obj.getGeom().flatten().getLocalGeom();
		return melvotra.geometry.objs.GeomUtil.convertToLineSegs( md.simParams.edgeError, geom );
	}
	
	private Collection<ImportedGeom> sortGeoms( MerlinData md, Collection<ImportedGeom> geoms ) throws CancelledException
	{
		TreeMap<Double,ImportedGeom> map = new TreeMap<>();
		
		Point3d linep      = d_pickLoc;
		Vector3d linedir   = new Vector3d( 0,0,1 );
		Point3d closestOnLine1 = new Point3d();
		Point3d closestOnLine2 = new Point3d();
		
		for( ImportedGeom obj : geoms )
		{
			double closestDist = Double.MAX_VALUE;
			for( LineSeg curve : getCurves( md, obj ) )
			{
				checkCancelled();
				// Squared distance from the vertical line through the pick point to each segment;
				// only the closest segment counts for each geometry.
				if( Inter3D.lineLineSegProximity( closestOnLine1, closestOnLine2, linep, linedir, curve.evaluate( 0 ), curve.evaluate( 1 ) ) )
				{
					final double dist = closestOnLine1.distanceSquared( closestOnLine2 );
					if( dist<closestDist )
						closestDist = dist;
				}
			}
			
			if( closestDist!=Double.MAX_VALUE )
				map.put( closestDist, obj );
		}
		
		return map.values();
	}
}
