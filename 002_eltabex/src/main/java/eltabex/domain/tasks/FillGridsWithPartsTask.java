package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.geom.PartCloud.ConstDropletCount;
import eltabex.domain.geom.PartCloud.IDropletCount;
import eltabex.domain.geom.PartCloud.IInsertion;
import eltabex.domain.geom.PartCloud.InsertPeriodically;
import eltabex.domain.particle.Particle;
import eltabex.unitsystem.SIUS;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.units.UnitDouble;
import melvotra.util.CompositeTask;

/** This command fills the list of grids with particles.
 */
public class FillGridsWithPartsTask extends CompositeTask<PyroMod> {

   /** The root model component to add the particle clouds to. */
   private final ModelComposite d_root;

   /** The base identifier for the particle clouds.  If non-null, each cloud
    * is named by the grid name followed by this string.
    */
   private final String d_baseID;

   /** A collection of grids to fill with particles. */
   private final Collection<? extends Grid> d_grids;

   /** The particle template to use */
   private final Particle d_particle;

   /** The initialization mechanism for the particle count. */
   private final IDropletCount d_initDropCount;

   /** The insertion mechanism for the particles. */
   private final IInsertion d_insertion;

   /** The list of objects that have been added by this task. */
   private List<IPyroObject> d_addedObjects;

   /** If this is turned on, the fill command will divide the total droplet count
    * and inserted mass among the grids by volume fraction.  If it's off,
    * the totals will be used for every grid
    */
   private final boolean d_distributeQuantities;

   public FillGridsWithPartsTask( PyroMod mediator, ModelComposite rootComp, String baseID,
         Collection<? extends Grid> grids, Particle particle, IDropletCount initDropCount, IInsertion insertion,
         boolean distributeQuantities )
   {
      super( mediator );
      d_root = rootComp;
      d_baseID = baseID;
      d_grids = grids;
      d_particle = particle;
      d_initDropCount = initDropCount;
      d_insertion = insertion;
      d_addedObjects = new ArrayList<>();
      d_distributeQuantities = distributeQuantities;
   }

   public FillGridsWithPartsTask( PyroMod mediator, String baseID, Collection<? extends Grid> grids,
         Particle particle, IDropletCount initDropCount, IInsertion insertion, boolean distributeQuantities )
   {
      this( mediator, mediator.getObstructions(), baseID, grids, particle, initDropCount, insertion,
            distributeQuantities );
   }

   @Override
   protected void queueBeginRuntimeTasks()
   {
      // With no grids nothing is queued, which also avoids dividing by a zero total volume.
      if( d_grids.isEmpty() ) return;

      // Create particle clouds
      List<PartCloud> clouds = createGridClouds( d_grids, d_particle, d_initDropCount, d_insertion,
            d_distributeQuantities );
      // When distribution rounds every grid to zero, no empty group is created.
      if( clouds.isEmpty() ) return;

      // add clouds to composite
      d_addedObjects.addAll( clouds );
      String groupName = Intl.intl( "Particle Clouds" );
      ModelComposite cloudGroup = d_root.find( groupName, ModelComposite.class, false );

      if( cloudGroup == null ) {
         cloudGroup = new ModelComposite( groupName );
         addTask( new AddTask<>( d_root, cloudGroup ) );
         // A newly created group is recorded as added, so callers can see every object the task
         // created.
         d_addedObjects.add( cloudGroup );
      }
      addTask( new AddTask<>( cloudGroup, clouds ) );
   }

   public List<IPyroObject> getAddedObjects()
   {
      return d_addedObjects;
   }

   /** Creates a particle cloud for each grid given the source parameters.  
    */
   private List<PartCloud> createGridClouds( Collection<? extends Grid> grids, Particle particle,
         IDropletCount initDropCount, IInsertion totInsertion, boolean distribute )
   {
      // All volumes are summed and divided in this one unit, so volFrac is unitless.
      Unit volUnit = SIUS.unit( 56 );
      UnitDouble totVolume = new UnitDouble( 0.0, volUnit );

      // gather total volume
      int ix = 0;
      List<UnitDouble> volumes = new ArrayList<>( grids.size() );
      for( Grid grid : grids ) {
         UnitDouble volume = grid.getVolume();
         totVolume = totVolume.add( volume );
         volumes.add( volume );
      }

      // combine volumes with rate
      List<PartCloud> clouds = new ArrayList<>();
      for( Grid grid : grids ) {
         final UnitDouble volume = volumes.get( ix++ );
         // Fraction of the total volume; two grids of 2 and 6 get 0.25 and 0.75.
         final double volFrac = volume.getValue( volUnit ) / totVolume.getValue( volUnit );

         // determine count value to use
         IDropletCount count = initDropCount;
         if( distribute && ( initDropCount instanceof ConstDropletCount ) ) {
            // A constant count does not depend on its argument, so null is passed.
            int totNumDrops = initDropCount.getNumDrops( null );
            // Rounded share of the total, e.g. 100 drops times 0.25 gives 25; small grids may
            // round to 0.
            int numDrops = (int)Math.round( totNumDrops * volFrac );
            // A grid with no drops is skipped entirely, so no cloud is created for it even if an
            // insertion would apply.
            if( numDrops == 0 ) continue;
            count = new ConstDropletCount( numDrops );
         }

         // determine insertion specifier to use
         IInsertion insertion = totInsertion;
         if( distribute && totInsertion instanceof InsertPeriodically ) {
            InsertPeriodically perInsert = (InsertPeriodically)totInsertion;
            UnitDouble totMass = perInsert.massPerTime;
            // Mass rate is scaled by the same fraction, e.g. a total of 4 at a fraction of 0.25
            // gives 1.
            UnitDouble mass = totMass.scale( volFrac );
            if( mass.getValueNoUnit() == 0 ) continue;

            insertion = new InsertPeriodically( perInsert.dt, mass );
         }

         // create cloud with correct parameters
         AABox gridBounds = new AABox();
         grid.getGeom().getBoundingBox( gridBounds );
         String name = getCloudName( grid, particle );
         PartCloud cloud = new PartCloud( name, particle, new AABoxGeom( gridBounds ) );
         cloud.setInsertion( insertion );
         cloud.setInitDrops( count );
         // New clouds start hidden.
         cloud.setVisible( false );
         clouds.add( cloud );
      }
      return clouds;
   }

   private String getCloudName( Grid g, Particle p )
   {
      // With a base ID, the particle name is left out of the cloud name.
      if( d_baseID != null ) return g.getName() + " " + d_baseID;

      return String.format( Intl.intl( "%1$s %2$s cloud" ), g.getName(), p.getName() );
   }
}
