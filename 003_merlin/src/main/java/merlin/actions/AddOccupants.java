/*
 * Adds occupants to the rooms picked in the current selection, through one modal dialog and then a
 * generate-and-insert step. The run method gathers the selected occupiable geometry under a read
 * lock and shows the occupancy panel. On acceptance it hands the panel's specification and
 * distributions to addOccupants. That method generates agents under the read lock and then inserts
 * them under the write lock as one undoable step. Each time the requested count cannot be placed,
 * the user is asked how to continue, and a cancel at any prompt ends the operation with nothing
 * added.
 */
package merlin.actions;

import melvotra.util.CancelledException;
import java.awt.BorderLayout;
import java.util.Collection;
import java.util.Random;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.IOccArea;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccupancySpec;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.gui.OccupancyPanel;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.SI;

import melvotra.geometry.nmt.Model;
import melvotra.gui.guiDialog;
import melvotra.units.UnitDouble;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.NameGenerator;
import melvotra.util.stat.IUrn;
import melvotra.util.theUtil;

public class AddOccupants extends AMerlinOp implements IEventObserver
{
	/**
	 * The menu text is packed into one string with comma-separated fields: label, a dash, and a
	 * tooltip.
	 */
	public static final UIHook UI_HOOK = new UIHook(new AddOccupants(),
			Intl.intl("&Add Occupants...,-,Add occupants to the selected rooms."));
	
	/**
	 * The fixed seed makes placements repeat from one program start to the next. This one instance
	 * is shared across runs of the action, so later runs continue the same sequence.
	 */
	private Random d_rgen = new Random( 0 );
	/**
	 * The timeout and the try limit are passed straight to OccGenerator to bound how long it
	 * searches for each placement.
	 */
	public static final UnitDouble searchTimeout = new UnitDouble( 0.125, SI.SECOND );
	public static final int maxNumTries = 200;
	
	private final NameGenerator d_nameGenerator = new NameGenerator( Intl.intl("AddToRoomTool") + "_" );
	
	public AddOccupants( )
	{
		// Listens for selection changes involving occupiable geometry. The update(null) call sets
		// the enabled state before any event arrives.
		SelectionObserver.add( this, IEgressOccupiable.class );
		
		update( null );
	}
	
	@Override
	public void update( Events events )
	{
		MerlinData md = MerlinApp.getApp().getData();
		// The action is enabled only when the deep selection contains at least one occupiable
		// item.
		setEnabled( !md.selection.isDeepEmpty( IEgressOccupiable.class ) );
	}
	
	@Override
	public void run( MerlinApp app, MerlinData md )
	{
		final MerlinApp final_app = app;
		
		// The read lock covers only the selection read and is released before the modal dialog, so
		// it is not held while the user works in the dialog.
		md.beginRead();
		Collection<IEgressOccupiable> selGeom;
		try 
		{
			selGeom = md.selection.getDeepSelected( IEgressOccupiable.class );
			// The early return still passes through finally, so the lock is released.
			if( selGeom.isEmpty() )
				return;
		}
		finally 
		{
			md.endRead();
		}
		
		final OccupancyPanel occPanel = OccupancyPanel.getOccupancyPanel( app, md );
		
		// md.ui runs the dialog-building callback and returns its int result, which is the
		// dialog's modal response.
		final int dlgResponse = md.ui( () -> {
			guiDialog dlg = new guiDialog( final_app.getMainFrame( ),
				Intl.intl("Add Occupants"),
				9 );
	
			dlg.getDialogPane().setLayout( new BorderLayout() );
			dlg.getDialogPane().add( occPanel, BorderLayout.CENTER );
			
			return dlg.doModal();
		} );
		
		// Only a response of 1 proceeds, and any other response leaves the model untouched.
		if( dlgResponse == 1 )
		{
			IUrn<OccProfile> profDist = occPanel.getProfileDist();
			IUrn<Behavior> behaviorDist = occPanel.getBehaviorDist();

			String newGroupName = d_nameGenerator.generateName();
			// The name is registered before any occupants are generated, so a generation the user
			// later cancels still uses up the name.
			d_nameGenerator.registerName( newGroupName );
			
			// call the work function
			addOccupants( app, md, d_rgen, searchTimeout, maxNumTries, OccGenerator.getModels( selGeom ), occPanel.get(), profDist, behaviorDist, newGroupName );
		}
	}

	/**
	 * Generation and insertion use separate locks: agents are built while only reading the model,
	 * and the write lock is taken just for adding them. A CancelledException from any prompt
	 * returns before the write phase, so nothing is added and the finally block still releases the
	 * read lock.
	 */
	public static void addOccupants( MerlinApp app, MerlinData md, Random rgen, UnitDouble searchTimeout, int maxNumTries, Collection<Model> geometry, OccupancySpec spec, IUrn<OccProfile> profDist, IUrn<Behavior> behaviorDist, String newGroupName )
	{
		Collection<EgressAgent> agents;
		md.beginRead();
		try
		{			
			// get the maximum occupant diameter
			UnitDouble maxDiam = OccGenerator.getMaxDiam(profDist);

			// set up to generate occupants for the specified rooms
			OccGenerator occgen = new OccGenerator(md, rgen, geometry, maxDiam, searchTimeout, maxNumTries, profDist, behaviorDist);
			
			// generate the occupants
			generateOccupants(app, md, occgen, spec);
			
			// retrieve all of the generated agents
			agents = occgen.finalizeData();
		}
		catch( CancelledException e )
		{
			return;
		}
		finally
		{
			md.endRead();
		}
		
		// put the agents in the occupant tree
		md.beginWrite();
		try
		{
			// Bracketing the distribution with Undo.begin and Undo.end makes all the new agents a
			// single undo step.
			Undo.begin( Intl.intl( "New Occupants" ) );
			OccGenerator.distributeAgents(md, agents, newGroupName);
			Undo.end( md );
		}
		finally
		{
			md.endWrite();
		}
	}

	// This method pops up various options for the user to select in the event
	// that there is not enough space
	private static void generateOccupants( MerlinApp app, MerlinData md, OccGenerator occgen, OccupancySpec spec ) throws CancelledException
	{
		// The count is either a fixed number or derived from an area allowance per occupant.
		IOccCount count = spec.getOccCount();
		
		long numOccs;
		if( count instanceof ConstOccCount )
		{
			numOccs = ((ConstOccCount) count).count;
		}
		else // it's based on occupant area
		{
			IOccArea oa = (IOccArea) count;
			// The area allowance is read in square units. For example, a total area of 100 with
			// 2.5 per occupant gives round(40.0) = 40 occupants.
			double density = oa.getArea().getValue( SIUS.unit( 2 ) );
			numOccs = Math.round(occgen.getTotalArea() / density);		
		}

		// clamp to 2^31 - 1
		numOccs = Math.min( numOccs, Integer.MAX_VALUE );
		
		int maxNumOccs = occgen.getMaxNumOccs();
		// A nonzero request where not even one occupant fits is reported and cancelled at once,
		// before any generation.
		if( numOccs > 0 && maxNumOccs <= 0 )
		{
			JOptionPane.showMessageDialog( app.getActiveFrame(), Intl.intl("There is insufficient space to place any occupants."), 
					Intl.intl("Insufficient space"), JOptionPane.ERROR_MESSAGE );
			throw CancelledException.INSTANCE;
		}

		int spacing = spec.getSpacing();
		int genOptions = 0;				
		// When the request exceeds the generator's capacity, the user chooses what to do before
		// anything is generated.
		if( numOccs > maxNumOccs )
		{
			// spacing 1 is random, 0 is uniform
			if (spacing == 1)
			{
				String title = Intl.intl("Occupant Error");
				String msg   = String.format(Intl.intl("The specified area cannot support the requested occupant density\n" +
				"without overlapping occupants. What action would you like to take?") );

				String ADD_MAX_UNIFORM = Intl.intl("Uniformly add as many occupants as possible without overlapping");
				String ADD_MAX_RANDOM = Intl.intl("Randomly add as many occupants as possible without overlapping");
				String ADD_RANDOM_OVERLAP = Intl.intl("Add at the requested density, allowing overlap");

				Object[] options = new Object[] { ADD_RANDOM_OVERLAP, ADD_MAX_UNIFORM, ADD_MAX_RANDOM };
				
				Object choice = JOptionPane.showInputDialog( app.getActiveFrame(), msg, title,
						JOptionPane.QUESTION_MESSAGE, null, options, ADD_RANDOM_OVERLAP );
				
				// The "as many as possible" choices call occgen.generate directly and return,
				// skipping the shortfall prompts in generate. A null choice, from closing the
				// dialog, falls into the cancel branch.
				if( theUtil.equal( choice, ADD_MAX_RANDOM ) )
				{
					occgen.generate( (int) numOccs, spacing, 0 );
					return;
				}
				else if( theUtil.equal( choice, ADD_MAX_UNIFORM ) )
				{
					occgen.generate( (int) numOccs, 0, 0 );
					return;
				}
				else if( theUtil.equal( choice, ADD_RANDOM_OVERLAP ) )
				{
					// allow overlap
					genOptions = 1;
				}
				else
				{
					throw CancelledException.INSTANCE;
				}
			}
			else
			{
				String title = Intl.intl("Occupant Error");
				String msg = String.format(Intl.intl("The specified area cannot support the requested occupant density\n" +
				"without overlapping occupants. What action would you like to take?") );

				String ADD_MAX = Intl.intl("Add as many occupants as possible without overlapping");
				String ADD_OVERLAP = Intl.intl("Add at the requested density, allowing overlap");

				Object[] options = new Object[] { ADD_OVERLAP, ADD_MAX };

				Object choice = JOptionPane.showInputDialog( app.getActiveFrame(), msg, title,
						JOptionPane.QUESTION_MESSAGE, null, options, ADD_OVERLAP );

				if( theUtil.equal( choice, ADD_MAX ) )
				{
					occgen.generate( (int) numOccs, 0, 0 );
					return;
				}
				else if( theUtil.equal( choice, ADD_OVERLAP ) )
				{
					// allow overlap
					genOptions = 1;
				}
				else
				{
					throw CancelledException.INSTANCE;
				}
			}
		}

		// This point is reached when the request fits within capacity or when the user chose to
		// allow overlap.
		generate( app, occgen, (int) numOccs, spacing, genOptions );
		
	}

	// This method pops up various options for the user to select in the event
	// that there is not enough space
	private static void generate( MerlinApp app, OccGenerator occgen, int numOccs, int spacing, int genOpts ) throws CancelledException
	{		
		// Attempt to perform the desired generation
		occgen.generate( numOccs, spacing, genOpts );
		
		// If there's insufficient space, we need to (maybe) change the options and try again
		int desiredCount = numOccs ;
		// A shortfall leads to a prompt whose choices depend on whether random (1) or uniform (0)
		// spacing was used.
		if( occgen.getNumOccupants() < desiredCount  )
		{
			if (spacing == 1)
			{
				String title = Intl.intl("Occupant Error");
				String msg = String.format(Intl.intl("Could not randomly place %d occupants in requested area.\n" +
				"What action would you like to take?"), numOccs );

				String USE_UNIFORM = Intl.intl("Try again using uniform spacing");
				String ALLOW_OVERLAP = Intl.intl("Add remaining occupants, allowing them to overlap");
				String KEEP_GENERATED = String.format(Intl.intl("Keep %d generated occupants"), occgen.getNumOccupants());

				Object[] options = new Object[] { USE_UNIFORM, ALLOW_OVERLAP, KEEP_GENERATED };

				Object choice = JOptionPane.showInputDialog( app.getActiveFrame(), msg, title,
						JOptionPane.QUESTION_MESSAGE, null, options, USE_UNIFORM );

				if( theUtil.equal( choice, USE_UNIFORM ) )
				{
					// Reset discards the partial result before retrying. The retry uses spacing 0,
					// so it enters the uniform branch, which never recurses, and the recursion
					// goes at most one level deep.
					occgen.reset();
					generate( app, occgen, numOccs, 0, 0 );
					return;
				}
				else if( theUtil.equal( choice, ALLOW_OVERLAP ) )
				{
					// Only the missing count is generated, with overlap, on top of those already
					// placed. For example, with 50 requested and 42 placed, 8 more are added.
					occgen.generate( numOccs - occgen.getNumOccupants(), spacing, 1 );
				}
				else if( theUtil.equal( choice, KEEP_GENERATED ) )
				{
					return;
				}
				else
				{
					throw CancelledException.INSTANCE;
				}
			}
			else
			{
				String title = Intl.intl("Occupant Error");
				String msg = String.format(Intl.intl("Could not uniformly place %d occupants in requested area.\n" +
				"What action would you like to take?"), numOccs );

				String ALLOW_OVERLAP = Intl.intl("Add remaining occupants, allowing them to overlap");
				String ADD_MAX = Intl.intl("Add as many occupants as possible without overlapping");

				Object[] options = new Object[] { ADD_MAX, ALLOW_OVERLAP };

				Object choice = JOptionPane.showInputDialog( app.getActiveFrame(), msg, title,
						JOptionPane.QUESTION_MESSAGE, null, options, ADD_MAX );

				if( theUtil.equal( choice, ADD_MAX ) )
				{
					// the default state
					return;
				}
				else if( theUtil.equal( choice, ALLOW_OVERLAP ) )
				{
					// Unlike the random case, the uniform case resets and regenerates the whole
					// count with overlap allowed.
					occgen.reset();
					occgen.generate( numOccs, spacing, 1 );
				}
				else
				{
					throw CancelledException.INSTANCE;
				}
			}
		}
		
		// This final check catches a shortfall that remains even after an overlap attempt. With no
		// occupants at all it reports an error. Otherwise the user confirms, for example, keeping
		// 30 of 50, and answering "No" cancels.
		if( occgen.getNumOccupants() < numOccs )
		{
			if( occgen.getNumOccupants() == 0 )
			{
				String msg = String.format( Intl.intl("There is insufficient space to place any occupants.") );
				JOptionPane.showMessageDialog( MerlinApp.getApp().getMainFrame(), msg, Intl.intl("Insufficient Space"), JOptionPane.ERROR_MESSAGE );
				throw CancelledException.INSTANCE;
			}
			
			// ask whether to keep the partially generated occupants
			String msg = String.format( Intl.intl("Could not place %1$d occupants in requested area. Do you want to keep\n" +
				"the %2$d generated occupants?"), numOccs, occgen.getNumOccupants() );
			int option = JOptionPane.showConfirmDialog( app.getActiveFrame(), msg, Intl.intl("Occupant Error"), 
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE );
			if( option != JOptionPane.YES_OPTION )
				throw CancelledException.INSTANCE;	
		}
	}
}
