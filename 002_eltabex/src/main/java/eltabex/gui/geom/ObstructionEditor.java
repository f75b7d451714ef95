/*
 * Edits obstruction properties in a model-object dialog. Its controls are a grid of option check
 * boxes, a bulk-density override, a texture-origin panel, a Surfaces tab and, when evacuation is
 * enabled, an Evac tab. load fills every control from a collection of obstructions and shows a
 * mixed state where the objects disagree; save writes the controls back, while density in its
 * mixed state and empty per-face cells leave the objects' values as they are. Per-face surface
 * edits go through SurfProp, which records changes by surface index, remapped through the geometry
 * editor's face order when one exists, and applies them afterwards, resetting texture coordinates
 * on faces whose new surface needs them. When a geometry editor is present, this editor observes
 * its panel so the surface table follows face-count changes, and save first brings each
 * obstruction's surfaces and element sources into line with its geometry's primitive count.
 */
package eltabex.gui.geom;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.JScrollPane;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.vecmath.Point2d;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Composite;
import eltabex.domain.GeomUtil;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.FDSUtil;
import eltabex.domain.geom.IObstruction;
import eltabex.gui.comboboxes.SurfaceComboBox;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.Util;

import melvotra.geometry.objs.elem.ElementBuilder;
import melvotra.geometry.objs.elem.Elements;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.gui.GridBagHelper;
import melvotra.gui.GridBagUtil;
import melvotra.gui.LinkStatus;
import melvotra.gui.TitleSeparator;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiButtonGroup;
import melvotra.gui.guiMultiStateCheckBox;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.gui.table.guiTable;
import melvotra.units.UnitDouble;
import melvotra.util.DoubleVR;
import melvotra.util.IPropertySet;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.ListMap;
import melvotra.util.Pair;
import melvotra.util.PropertyUtil;
import melvotra.util.theUtil;

public class ObstructionEditor implements ModelObjectDialog.IEditor<IObstruction>, Observer 
{
   /**
    * One entry per option check box, in display order; load, save and the layout in add all
    * iterate this same array.
    */
   private final OptionProp[] d_optionProps;
   private final TexMapperPnl    d_texOriginPanel;
   private final guiMultiStateCheckBox    d_densityCB;
   private final ValueField<UnitDouble>   d_densityFld;
   private final SurfPnl         d_surfPnl;
   /**
    * May be null; every use of it is guarded by a null check, except update, which is only ever
    * registered when it is non-null.
    */
   private final IGeomEditor     d_geomEditor;
   /**
    * Null when evacuation is disabled for the domain; getExtraTabs, load and save skip it in that
    * case.
    */
   private final EvacPanel d_evacPanel;
   
   
   /**
    * Constructs an obstruction editor
    * @param geomEditor the editor for the geometry, or <code>null</code> if
    *        no editor for the geometry is present.
    * 
    */
   public ObstructionEditor ( PyroMod domain, IGeomEditor geomEditor )
   {
      d_geomEditor = geomEditor;
      if ( d_geomEditor != null )
      {
         // Registering as an observer is what drives update, and through it syncFaceCount,
         // whenever the geometry panel notifies a change.
         d_geomEditor.getPanel().addObserver( this );
      }
      List<OptionProp> options = new ArrayList<>();
      // Each option pairs a label with one bitmask flag, so the boxes can be loaded and saved
      // independently of each other against the same obstruction option set.
      options.addAll( 
            Arrays.asList( 
                  new OptionProp( Intl.intl("Thicken"), 1 ),
                  new OptionProp( Intl.intl("Record BNDF"), 16 ),
                  new OptionProp( Intl.intl("Permit Holes"), 4 ),
                  new OptionProp( Intl.intl("Allow Vents"), 8 ),
                  new OptionProp( Intl.intl("Removable"), 64 ),
                  new OptionProp( Intl.intl("Display as Outline"), 32 )
                 ) );
      if ( EltaBex.FDS7 )
      {
         // This extra option is appended last, so it lands after the six fixed ones in the
         // three-column grid built by add.
         options.add( new OptionProp( "Write as GEOM", 128 ) );
      }
      d_optionProps = theUtil.toArray( options );
      d_densityCB = new guiMultiStateCheckBox( Intl.intl( "Bulk Density" )+":" );
      // The density field only accepts values bounded below by zero, in the unit system's
      // density-type unit.
      d_densityFld = ValueFields.udFld( DoubleVR.above(0, false), SIUS.unit(4), UnitSystem.getSource(4) );
      d_densityCB.setToolTipText( Intl.intl( "Override density properties from surface." ) );
      // Ties the field's status to the check box, so the density value only matters while the
      // override box is ticked.
      LinkStatus.link( d_densityCB, d_densityFld );
      d_texOriginPanel = new TexMapperPnl();
      d_surfPnl = new SurfPnl( domain );
      // The Evac panel is only built if evacuation is enabled on the domain at construction time.
      d_evacPanel = domain.getFdsEvacEnabled() ? new EvacPanel() : null;
   }

   @Override
   public void add ( ModelObjectDialog dlg, GridBagHelper gb )
   {
      dlg.addControlInput( gb );
      dlg.addColor( gb );
      gb.addFilledRow( d_texOriginPanel );

      TitleSeparator optionsLbl = new TitleSeparator( Intl.intl("Obstruction Properties" ) );
      gb.addFilledRow( optionsLbl );
      int numCols = 3;
      gb.indent();
      // Lays the options out three per row. With seven options, i = 3 and i = 6 start new rows,
      // giving rows of 3, 3 and 1; the i >= numCols guard stops i = 0 from emitting an empty first
      // row.
      for ( int i = 0; i < d_optionProps.length; i++ )
      {
         OptionProp prop = d_optionProps[ i ];
         if ( i>= numCols && i % numCols == 0 )
         {
            gb.nextRow();
         }
         gb.addCol( prop.cb );
      }
      // Closes the last, possibly partial, row before the density row is added outside the indent.
      gb.nextRow();
      gb.unindent();
      gb.addRow( d_densityCB, d_densityFld, 0 );
   }

   @Override
   public List<Pair<String, guiPanel>> getExtraTabs ( )
   {
      List<Pair<String, guiPanel>>    tabs = new ArrayList<>();
      // The Surfaces tab is always present; the Evac tab follows it only when evacuation is
      // enabled.
      tabs.add( new Pair<>( Intl.intl( "Surfaces" ), d_surfPnl ) );
      if ( d_evacPanel != null )
      {
         tabs.add( new Pair<>( Intl.intl( "Evac" ), d_evacPanel ) );
      }
      return tabs;
   }

   /**
    * Couples one tri-state check box to one obstruction option flag, delegating mixed-value
    * handling to ModelDialogsUtil.
    */
   private static class OptionProp
   {
      /**
       * The flag for the FDS option (a bitmask value)
       */
      public final int optionFlag;
      public final guiMultiStateCheckBox cb;
      
      public OptionProp ( String name, int optionFlag )
      {
         cb = new guiMultiStateCheckBox( name );
         this.optionFlag = optionFlag;
      }
      
      /**
       * Same as the two-argument form, but also reports every state change of the box to the given
       * listener.
       */
      public OptionProp ( String name, int optionFlag, ItemListener listener )
      {
         this( name, optionFlag );
         cb.addItemListener( listener );
      }
      
      public void save ( PyroMod domain, Collection<? extends IObstruction> obsts )
      {
         ModelDialogsUtil.saveBoolean(
               domain, obsts, cb, new IObstruction.OptionProp( optionFlag ) );
      }
      
      public void load ( Collection<? extends IObstruction> objs )
      {
         ModelDialogsUtil.loadBoolean( objs, cb, 
               new IObstruction.OptionProp( optionFlag ) );
      }
   }

   @Override
   public String getDialogTitle ( )
   {
      return Intl.intl("Obstruction Properties");
   }
   
   @Override
   public Class<IObstruction> getType ( )
   {
      return IObstruction.class;
   }
   
   @Override
   public void update ( Observable o, Object arg )
   {
      // Holds because the constructor only registers this observer when a geometry editor was
      // supplied.
      assert d_geomEditor!=null;
      syncFaceCount();
   }
   
   /**
    * If necessary, set up the new description in the {@link SurfPnl} to
    * represent the new number of faces provided by the {@link IGeomEditor}.
    */
   private void syncFaceCount ( )
   {
      // Without a geometry editor there is no live face count to follow, so the table keeps what
      // load put there.
      if ( d_geomEditor == null )
      {
         return;
      }
      int    newNumFaces = d_geomEditor.getNumFaces();
      // A face count of -1 from the editor makes the table revert to the surfaces and names
      // captured by the last load.
      if ( newNumFaces == -1 )
      {
         d_surfPnl.resetSurfs();
         return;
      }
      // Equal counts need no work. This also avoids reloading the table, which would fire a
      // data-changed event and clear any in-table edits' selection state.
      if ( newNumFaces == d_surfPnl.d_model.d_surfaces.length )
      {
         return;
      }
      // Keeps the surfaces already chosen for the leading faces and pads or truncates the rest.
      // The surface manager comes from the application-wide mediator rather than the domain given
      // to the constructor.
      Surface[]      newSurfs = matchPrimCount(
            EltaBex.getApp().getMediator(),
            d_surfPnl.d_model.d_surfaces, newNumFaces );
      d_surfPnl.d_model.load( newSurfs, 
            d_geomEditor.getFaceNames() );
   }
   
   /**
    * Makes an array of {@link Surface}s match the given face count,
    * padding with the inert surface.
    * 
    * @param oldSurfs the old surface array
    * @param newSize the new number of faces.
    * @return the new array of surfaces, or <code>oldSurfs</code> if the
    * sizes already match.
    */
   private static Surface[] matchPrimCount ( PyroMod domain, Surface[] oldSurfs, 
         int newSize )
   {
      // Returning the same array, not a copy, lets callers compare by identity to see whether
      // anything changed.
      if ( newSize == oldSurfs.length )
      {
         return oldSurfs;
      }
      Surface[]      newSurfs = new Surface[ newSize ];
      int            i;
      // Copies the shared prefix. For example, oldSurfs [A, B] with newSize 4 gives [A, B, inert,
      // inert], and with newSize 1 gives [A].
      for ( i = 0; i < Math.min( newSize, oldSurfs.length); i++ )
      {
         newSurfs[i] = oldSurfs[ i ]; 
      }
      Surface        inert = domain.getSurfaceMgr().get( PredefSurf.INERT );
      // Only runs when the array grew; i already equals newSize when it shrank.
      for ( ; i < newSize; i++ )
      {
         newSurfs[ i ] = inert;
      }
      
      return newSurfs;
   }
   
   /**
    * Performs a deep copy if necessary, ensuring that the element sources
    * have the same primitive count as the geometry
    * 
    * @param node the node to match against
    * @return a node element sources with matched element primitive counts,
    *         or <code>node</code> if the primitive counts match.
    */
   private static IGeomNode matchElementPrimCount ( IGeomNode node )
   {
      // Every element source of this node is matched against this one primitive count of the
      // node's local geometry.
      int            numPrims = node.getLocalGeom().getNumPrims( 7 );
      IPropertySet   elements = node.getLocalElements();
      IPropertySet   newElements = null;
      // Copy-on-write: the property set is only copied the first time a fixed element source
      // actually changes, so an already-matching node allocates nothing.
      for ( Elements.ElemProp<?> prop : Elements.FIXED )
      {
         IElemSource<?> elems = elements.get( prop );
         IElemSource<?> defVal = prop.defVal;
         // Fixed properties are padded with their own default value, which also seeds the builder.
         IElemSource<?> newElems = matchElementPrimCount( (IElemSource)prop.defVal,
               (IElemSource)elems, numPrims, (IElemSource)defVal );
         if ( newElems != elems )
         {
            if ( newElements == null )
            {
               newElements = Elements.copyOf( elements );
            }
            newElements.setIfNotDefault( (Elements.ElemProp)prop,
                  (IElemSource)newElems );
         }
      }
      // Do UV sets
      Map<String,IElemSource<Point2d>> newuv = null;
      // UV sets are held in a separate named map, so each set is matched on its own. They are
      // seeded with the no-UV default and padded with the default texture mapper.
      for ( Map.Entry<String, IElemSource<Point2d>> entry :
         elements.get( Elements.UV ).entrySet() )
      {
         IElemSource<Point2d> elems = entry.getValue();
         IElemSource<Point2d> newElems = matchElementPrimCount( Elements.NO_UV, 
               elems, numPrims, 
               FDSUtil.getDefaultTexMapper() );
         if ( newElems != elems )
         {
            if ( newuv == null )
            {
               // The copy keeps the existing UV entries, so only the sets that changed are
               // replaced by the put below.
               newuv = new ListMap<>( elements.get( Elements.UV ) );
            }
            newuv.put( entry.getKey(), newElems );
         }
      }
      if ( newuv != null )
      {
         if ( newElements == null )
         {
            newElements = Elements.copyOf( elements );
         }
         newElements.setIfNotDefault( Elements.UV, newuv );
      }
      
      
      // same process for child nodes
      List<IGeomNode> newChildren = null;
      int            ix = 0;
      Collection<? extends IGeomNode> children = node.getChildren();
      // Children are matched recursively; ix tracks the child's position so a changed child
      // replaces the same slot in the copied list.
      for ( IGeomNode child : children )
      {
         IGeomNode newChild = matchElementPrimCount( child );
         if ( newChild != child )
         {
            if ( newChildren == null )
            {
               newChildren = new ArrayList<>( children );
            }
            newChildren.set( ix, newChild );
         }
         ix++;
      }
      // Identity of the result is the change signal: if no element set and no child changed, the
      // original node is returned untouched.
      if ( newChildren == null && newElements == null )
      {
         return node;
      }
      if ( newElements != null )
      {
         elements = Elements.finalizeElements( newElements );
      }
      if ( newChildren != null )
      {
         children = newChildren;
      }
      // The rebuilt node keeps the original transform and geometry and swaps in only the adjusted
      // elements and children.
      return GeomNodeUtil.newNode( node.getLocalTransform(), 
            node.getLocalGeom(), elements, children );
   }
   
   /**
    * Resizes a bounded source to numPrims. A source with 3 primitives and numPrims 5 gets its 3
    * entries plus 2 copies of defVal; a source with 5 and numPrims 3 keeps its first 3. Unbounded
    * sources and matching counts are returned as is.
    */
   private static <T> IElemSource<T> matchElementPrimCount ( 
         IElemSource<T> propDefVal,
         IElemSource<T> src, final int numPrims, IElemSource<T> defVal )
   {
      if ( !src.isUnbounded() && src.getNumPrims() != numPrims )
      {
         ElementBuilder<T>    builder = new ElementBuilder<>(
               propDefVal );
         Iterator<IElemSource<T>> elemit = src.getPrimIterator();
         int            i = 0;
         // Copies at most numPrims leading primitives; when the source is longer, the loop stops
         // with the iterator still holding the rest, which are dropped.
         for ( ; i < numPrims && elemit.hasNext(); i++ )
         {
            builder.add( elemit.next(), 1 );
         }
         // If the iterator produced exactly numPrims entries despite the reported count, the
         // source is kept rather than rebuilt.
         if ( i >= numPrims && !elemit.hasNext() )
         {
            return src;
         }
         // Pads a short source; for a long source i already equals numPrims and nothing is added.
         for ( ; i < numPrims; i++ )
         {
            builder.add( defVal, 1 );
         }
         return builder.finish();
      }
      return src;
   }

   
   @Override
   public boolean validateData ( Component parent, boolean showWarn, boolean allowModify )
   {
      // No field in this editor needs checking before save, so the dialog is never blocked here.
      return true;
   }
   
   
   
   private void loadBulkDensity ( Collection<? extends IObstruction> objs )
   {
      // A composite read over all objects yields either their shared value, null when none has an
      // override, or a marker for disagreement or lack of support.
      Object         density = Composite.getProperty( IObstruction.bulkDensityProp, objs );
      if ( density == Composite.NON_UNIFORM || 
            density == Composite.NOT_SUPPORTED )
      {
         // The third check box state stands for the mixed case, and saveBulkDensity relies on it
         // to leave values alone.
         d_densityCB.setState( 2 );
      }
      else
      {
         if ( density == null )
         {
            d_densityCB.setSelected( false );
         }
         else
         {
            d_densityCB.setSelected( true );
            d_densityFld.setValue( (UnitDouble)density );
         }
      }
   }
   
   private void saveBulkDensity (  Collection<? extends IObstruction> objs )
   {
      // In the mixed state nothing is written, so each obstruction keeps its own density.
      // Otherwise an unticked box writes null, which removes the override from all objects.
      if ( d_densityCB.getState() != 2 )
      {
         UnitDouble     val = d_densityCB.isSelected() ?
            d_densityFld.getValue() : null;
         Composite.setProperty( IObstruction.bulkDensityProp, val, objs );
      }
   }
   

   @Override
   public boolean isControllable ( IObstruction obj )
   {
      return obj.isControllable();
   }

   @Override
   public void load ( PyroMod domain, Collection<? extends IObstruction> deepObjs )
   {
      // The options are loaded first and the surface panel last; load order does not matter for
      // correctness, since each control reads its own property.
      for ( OptionProp prop : d_optionProps )
      {
         prop.load( deepObjs );
      }
      loadObstTextureOrigin( deepObjs, d_texOriginPanel );
      loadBulkDensity( deepObjs );
      d_surfPnl.load( domain, deepObjs, d_geomEditor );
      if ( d_evacPanel != null )
      {
         d_evacPanel.load( domain, deepObjs );
      }
      
   }

   @Override
   public void save ( PyroMod domain, Collection<? extends IObstruction> deepObjs )
   {
      for ( OptionProp prop : d_optionProps )
      {
         prop.save( domain, deepObjs );
      }
      // Surfaces are saved after the other properties; SurfPnl.save may replace each obstruction's
      // geometry node, so it runs after the texture origin has been written.
      saveObstTexOrigin( domain, deepObjs, d_texOriginPanel );
      saveBulkDensity( deepObjs );
      d_surfPnl.save( domain, deepObjs, d_geomEditor );
      if ( d_evacPanel != null )
      {
         d_evacPanel.save( domain, deepObjs );
      }
   }
   
   private static void loadObstTextureOrigin ( Collection<? extends IObstruction> objs, TexMapperPnl panel )
   {
      panel.load( objs );
   }
   
   private static void saveObstTexOrigin ( PyroMod mediator, Collection<? extends IObstruction> objs, TexMapperPnl panel )
   {
      panel.save( mediator, objs );
   }
   
   private static Collection<Surface> getAllowableSurfs ( PyroMod domain )
   {
      // Builds the list of surfaces that can be picked for an obstruction face, excluding the
      // predefined open, mirror, HVAC and periodic surfaces.
      Collection<Surface> surfs = Util.sort( domain.getSurfaceMgr() );
      surfs.remove( domain.getSurfaceMgr().get( PredefSurf.OPEN ) );
      surfs.remove( domain.getSurfaceMgr().get( PredefSurf.MIRROR ) );
      surfs.remove( domain.getSurfaceMgr().get( PredefSurf.HVAC ) ) ;
      surfs.remove( domain.getSurfaceMgr().get( PredefSurf.PERIODIC ) ) ;
      return surfs;
   }
   
   private static SurfaceComboBox createSurfCombo ( PyroMod domain )
   {
      // The allowed set is computed once, when the combo is built, and the filter tests membership
      // against that fixed snapshot.
      final Collection<Surface> allowableSurfs = getAllowableSurfs (domain );
      SurfaceComboBox cb = new SurfaceComboBox( domain.getSurfaceMgr(), 
            domain.getSurfaceMgr().get( PredefSurf.INERT ) );
      cb.setFilter( new Predicate<Surface>()
      {
         @Override
         public boolean test ( Surface o )
         {
            return allowableSurfs.contains( o );
         }
      } );
      return cb;
   }
   
   private static String[] getNames ( Collection<Surface> surfs )
   {
      // Names come out in the collection's iteration order, which for getAllowableSurfs is the
      // sorted order.
      String[] names = new String[ surfs.size() ];
      int    ix = 0;
      for ( Surface surf : surfs )
      {
         names[ ix++ ] = surf.getName();
      }
      return names;
   }
   
   /**
    * Surfaces tab: the Single radio button pairs with one combo box for all faces, and the
    * Multiple button pairs with a per-face table. Load chooses which mode to show, and save acts
    * according to the selected button.
    */
   private static class SurfPnl extends guiPanel
   {
      private static final long serialVersionUID = -8087558908276601923L;
      
      private final SurfaceComboBox    d_allFaces;
      private final guiRadioButton     d_allSame;
      private final guiRadioButton     d_eachFace;
      private final TableModel         d_model;
      private final guiTable        d_table;
      /**
       * Snapshot of the surfaces and face names from the last load, used by resetSurfs when the
       * editor reports -1 faces.
       */
      private Surface[]                d_origSurfs = new Surface[ 0 ];
      private String[]                 d_origNames = new String[0];
      
      public SurfPnl ( PyroMod domain )
      {
         super( new GridBagLayout() ) ;
         d_allSame = new guiRadioButton( Intl.intl( "Single" ) );
         d_eachFace = new guiRadioButton( Intl.intl("Multiple") );
         d_allFaces = createSurfCombo( domain );
         d_model = new TableModel();
         d_table = new guiTable( d_model, 0 );
         d_table.setPreferredScrollableViewportSize( new Dimension( 150, 100 ) );
         JScrollPane     tablesp = new JScrollPane( d_table );
         // Column 1 offers the same allowable surface names as the combo box, so table edits stay
         // within that set.
         d_table.setColumnOptions( 1, getNames( getAllowableSurfs( domain ) ) );
         // Grouping the buttons makes the two modes exclusive, and each link enables only the
         // control that belongs to its mode.
         new guiButtonGroup( d_allSame, d_eachFace );
         LinkStatus.link( d_allSame, d_allFaces );
         LinkStatus.link( d_eachFace, tablesp );
         GridBagUtil.add( this, d_allSame, 0, 1, 1, 1, 0, 0, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST );
         GridBagUtil.add( this, d_allFaces, 1, 1, 1, 1, 0, 6, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST );
         GridBagUtil.add( this, d_eachFace, 0, 2, 1, 1, 6, 0, 0, 0, 0, 0.0, 0.0, GridBagConstraints.NORTHWEST );
         GridBagUtil.add( this, tablesp, 1, 2, 1, 1, 6, 6, 0, 0, 1, 1.0, 1.0, GridBagConstraints.WEST );
         GridBagUtil.addGlue( this );
      }
      
      /**
       * Applies the provided listener to all of the components that
       * determine the selected surfaces
       * 
       * @param listener the listener to add to the components.
       */
      protected void addListener ( final ItemListener listener )
      {
         d_allSame.addItemListener( listener );
         d_eachFace.addItemListener( listener );
         d_allFaces.addItemListener( listener );
         d_model.addTableModelListener( new TableModelListener()
         {
            @Override
            public void tableChanged ( TableModelEvent e )
            {
               // Table edits carry no ItemEvent, so listeners receive null here and must not
               // dereference the event.
               listener.itemStateChanged( null );
            }
         } );
      }
      
      protected boolean isBurnAway ()
      {
         // In Single mode only the combo's choice counts; in Multiple mode any burn-away face
         // makes the result true, and null cells count as false.
         if ( d_allSame.isSelected() )
         {
            return isBurnAway( d_allFaces );
         }
         for ( Surface surf : d_model.d_surfaces )
         {
            if ( isBurnAway( surf ) )
            {
               return true;
            }
         }
         return false;
      }
      
      private boolean isBurnAway ( SurfaceComboBox box )
      {
         Surface surf = box.getSelectedItem();
         return isBurnAway( surf );
      }
      
      /**
       * Returns <code>true</code> iff the supplied surf, if not null
       * has the <code>burnAway</code> property set to <code>true</code>
       * @param surf
       * @return <code>true</code> iff the supplied surf, if not null
       * has the <code>burnAway</code> property set to <code>true</code>
       * 
       * @see Surface#getSurfDesc()
       * @see LayeredSurfDesc#d_burnAway
       */
      private boolean isBurnAway ( Surface surf )
      {
         if ( surf != null && surf.getSurfDesc() instanceof LayeredSurfDesc )
         {
            LayeredSurfDesc    desc = (LayeredSurfDesc)surf.getSurfDesc();
            return desc.d_burnAway;
         }
         return false;
      }
      
      /**
       * Read-only property giving an object's face count, used to find a count shared by all
       * selected objects. set does nothing.
       */
      private final PropertyUtil.IProp<IPyroGeomSrc,Integer> numFacesProp = 
            new PropertyUtil.AProp<IPyroGeomSrc, Integer>( IPyroGeomSrc.class )
      {
         @Override
         public Object get ( IPyroGeomSrc obj )
         {
            return obj.getGeom().getNumPrims( 1 );
         }
         
         @Override
         public void set ( IPyroGeomSrc obj, Integer prop )
         {
            
         }
      };
      
      /**
       * A property that gets and sets the <b>i</b>th surface of an
       * {@link IObstruction}, based on the provided {@link IGeomEditor} if
       * necessary
       */
      private static class SurfProp extends PropertyUtil.AProp<IObstruction, Surface>
      {
         /**
          * A map from the objects to the face orders, as provided by the
          * geometry editor; objects without a face order are absent.
          */
         private final Map<IObstruction, int[]>    d_faceOrder;
         /**
          * Identity-based set, so equal but distinct obstructions stay separate.
          */
         private final Set<IObstruction>           d_modObjs = new IdentityHashSet<>();
         /**
          * Face index the caller sets before each get or set; one instance is reused across faces
          * rather than creating one per face.
          */
         private int             ix;
         /**
          * Per obstruction, the pending surface for each surface index, kept in insertion order;
          * only set fills it and apply consumes it.
          */
         private Map<IObstruction, Map<Integer, Surface>> d_newSurfaces =
               new LinkedIdentityHashMap<>();
         
         public SurfProp ( Map<IObstruction, int[]> faceOrder )
         {
            super( IObstruction.class );
            d_faceOrder = faceOrder;
            ix = 0;
         }
         
         @Override
         public Object get ( IObstruction obj )
         {
            Surface[] surfs = obj.getSurfaces();
            // A single-surface obstruction uses its one surface on every face, so it reports that
            // surface for any ix.
            if ( surfs.length == 1 )
            {
               return surfs[ 0 ];
            }
            int[] forder = d_faceOrder.get( obj );
            assert forder == null || forder.length == surfs.length;
            // A face order maps the editor's face index to the obstruction's surface index;
            // without one, the two indexes are the same. For example, with order [2, 0, 1] and ix
            // 0, this reads surfs[2].
            int lix = forder == null ? ix : forder[ ix ];
            return surfs[ lix ];
         }
         
         @Override
         public void set ( IObstruction obj, Surface prop )
         {
            Surface[] surfs = obj.getSurfaces();
            int[] faceOrder = d_faceOrder.get( obj );
            assert faceOrder == null || faceOrder.length == surfs.length;
            int lix = faceOrder == null ? ix : faceOrder[ ix ];
            assert surfs.length == 1 || ( lix >= 0 && lix < surfs.length );
            // Edits equal to the current surface are not recorded, so apply can tell untouched
            // obstructions by a missing map entry.
            Surface oldSurf = surfs.length == 1 ? surfs[ 0 ] : surfs[ lix ];
            if ( oldSurf != prop )
            {
               Map<Integer, Surface> newObjSurfs =
                     d_newSurfaces.computeIfAbsent( obj, k -> 
                           new LinkedIdentityHashMap<>() );
               // With a single-surface obstruction the key is still the mapped face index, which
               // apply later writes into the expanded array.
               newObjSurfs.put( lix, prop );
            }
         }
         
         public boolean apply ( IObstruction obj )
         {
            Map<Integer, Surface> newSurfs = d_newSurfaces.get( obj );
            // With no recorded change, the surfaces are still normalised through optimize, and
            // false reports that no geometry was touched.
            if ( newSurfs == null )
            {
               Surface[] surfs = obj.getSurfaces();
               surfs = GeomUtil.optimize( surfs );
               obj.setSurfaces( surfs );
               return false;
            }
            // Resizes the surface array against the geometry before writing, so every recorded
            // index exists even if the obstruction previously held one shared surface.
            Surface[] surfs = GeomUtil.matchPrimCount( obj.getGeom(), 1, obj.getSurfaces(), 
                  Surface.class, true );
            for ( Map.Entry<Integer, Surface> entry : newSurfs.entrySet() )
            {
               surfs[ entry.getKey() ] = entry.getValue();
            }
            // optimize runs after all recorded indexes are written, so an edit that makes every
            // face alike can be collapsed again.
            obj.setSurfaces( GeomUtil.optimize( surfs ) );
            
            // Replace UV values in any sets that are required on the new 
            // surfaces
            Map<String, Set<Integer>>    uvsetIxMap = new LinkedIdentityHashMap<>();
            Function<String, Set<Integer>> newIxSet = k -> new HashSet<>();
            Map<Surface, Set<String>>    uvsetsCache = new IdentityHashMap<>();
            Function<Surface, Set<String>> getUVSets = 
                  s -> s.getAttributes().getUVSets();
            // Inverts the edits into UV set name to changed face indexes; the cache means each
            // distinct new surface is asked for its UV sets only once.
            for ( Map.Entry<Integer, Surface> entry : newSurfs.entrySet() )
            {
               for ( String uvset : uvsetsCache.computeIfAbsent( 
                     entry.getValue(), getUVSets ) )
               {
                  Set<Integer>   ixes = uvsetIxMap.computeIfAbsent( uvset,
                        newIxSet );
                  ixes.add( entry.getKey() );
               }
            }
            IGeomNode newNode = obj.getGeom();
            final IElemSource<Point2d> defUV = FDSUtil.getDefaultTexMapper();
            for ( Map.Entry<String, Set<Integer>> entry : uvsetIxMap.entrySet() )
            {
               String uvset = entry.getKey();
               final Set<Integer> toReplace = entry.getValue();
               // Changed faces in a set required by their new surface get the default texture
               // mapper, while other faces keep their UV elements. Each set is applied on the
               // result of the previous one.
               newNode = newNode.applyUVElements( uvset, ( ix, oldEl) ->
                  toReplace.contains( ix ) ? defUV : oldEl );
            }
            // The geometry is replaced only after all UV sets are processed, so the obstruction
            // receives one combined node.
            obj.setGeom( newNode );
            return true;
         }
         
      }
      
      public void resetSurfs ( )
      {
         d_model.load( this.d_origSurfs, d_origNames );
      }
      
      private static Map<IObstruction, int[]> getFaceOrders (
            Collection<? extends IObstruction> deepObjs, IGeomEditor geomEditor )
      {
         // Without an editor no order is known, and SurfProp then uses each face index directly.
         if ( geomEditor == null )
         {
            return Collections.emptyMap();
         }
         Map<IObstruction, int[]>   result = new IdentityHashMap<>();
         for ( IObstruction obst : deepObjs )
         {
            int[] order = geomEditor.getFaceOrder( obst.getGeom() );
            // Obstructions whose geometry has no order are left out, which is the null case
            // SurfProp checks for.
            if ( order != null )
            {
               result.put( obst, order );
            }
         }
         return result;
      }

      public void load ( PyroMod domain, Collection<? extends IObstruction> deepObjs,
            IGeomEditor geomEditor )
      {
         // The table is cleared first, so an early return below leaves it empty rather than
         // showing the previous selection.
         d_model.load( new Surface[ 0 ], new String[0] );
         if ( deepObjs.isEmpty() )
         {
            return;
         }
         String[]    names;
         // Without usable faces from the editor, the panel falls back to the face count shared by
         // all the objects; face names are then generated as Face 1, Face 2 and so on.
         if ( geomEditor == null || geomEditor.getNumFaces() <= 0 )
         {
            Object         numFaces = PropertyUtil.getProperty( numFacesProp, 
                  deepObjs );
            // The objects disagree on face count or it is unavailable, so no per-face view is
            // possible and neither mode is shown as chosen.
            if ( !( numFaces instanceof Integer ) )
            {
               d_allSame.setSelected( false );
               d_eachFace.setSelected( false );
               return;
            }
            names = new String[ (Integer)numFaces ];
            for ( int i = 0; i < names.length; i++ )
            {
               names[ i ] = String.format( Intl.intl( "Face %d" ), i+1 );
            }
         }
         else
         {
            names = geomEditor.getFaceNames();
         }
         Map<IObstruction, int[]> faceOrders = getFaceOrders( deepObjs,
               geomEditor );
         SurfProp       surfProp = new SurfProp( faceOrders );
         Surface[]      surfs = new Surface[ names.length ];
         for (int i =0; i < surfs.length; i++ )
         {
            // Each face is read across all objects by a composite read; a non-Surface result, such
            // as a disagreement marker, becomes a null cell.
            surfProp.ix = i;
            Object         surf = PropertyUtil.getProperty( surfProp, deepObjs );
            if ( !( surf instanceof Surface ) )
            {
               surf = null;
            }
            surfs[ i ] = (Surface)surf;
         }
         // The same arrays go to the snapshot and the table, so resetSurfs reloads exactly what
         // this call displayed.
         d_origSurfs = surfs;
         d_origNames = names;
         d_model.load( surfs, names );
         // Single mode is chosen only when every face has the same non-null surface; otherwise the
         // combo is cleared and the per-face table is shown.
         if ( GeomUtil.isUniform( surfs ) && surfs[ 0 ] != null )
         {
            d_allSame.setSelected( true );
            d_allFaces.setSelectedItem( surfs[ 0 ] );
         }
         else
         {
            d_eachFace.setSelected( true );
            d_allFaces.setSelectedItem( null );
         }
      }

      public void save ( PyroMod domain, Collection<? extends IObstruction> deepObjs,
            IGeomEditor geomEditor )
      {
         // Shift the elements around as needed, as if the obstruction is 
         // initially created, there is no guarantee that the face count and the 
         // surface count will match.
         for ( IObstruction obst : deepObjs )
         {
            // Obstructions with one shared surface are left alone; any other length must equal the
            // face count, or it is padded with inert or truncated.
            int numFaces = obst.getGeom().getNumPrims( 1 );
            Surface[] surfs = obst.getSurfaces();
            if ( surfs.length != 1 && numFaces != surfs.length )
            {
               surfs = matchPrimCount( domain, surfs, numFaces );
               obst.setSurfaces( surfs );
            }
            // Element sources are brought to the geometry's primitive count so the later UV
            // replacement indexes valid primitives.
            IGeomNode newNode = matchElementPrimCount( obst.getGeom() );
            obst.setGeom( newNode );
         }
         
         // Saving only acts on the chosen mode. With neither button selected, or no combo choice,
         // nothing beyond the normalisation above changes.
         if ( d_allSame.isSelected() )
         {
            Surface surf = d_allFaces.getSelectedItem();
            if ( surf != null )
            {
               // find all indexes that must reset their UV element values to 
               // the default
               Set<String> uvSets = surf.getAttributes().getUVSets();
               Surface[] surfs = { surf };
               for ( IObstruction obst : deepObjs )
               {
                  Surface[] oldSurfs = obst.getSurfaces();
                  Set<Integer> modIxes = new HashSet<>();
                  int    numFaces = obst.getNumFaces();
                  // Records each face whose current surface differs from the chosen one; for a
                  // single-surface obstruction every face is compared with that one surface.
                  for ( int i = 0; i < numFaces; i++ )
                  {
                     Surface oldSurf = oldSurfs.length == 1 ? oldSurfs[ 0 ] :
                        oldSurfs[ i ]; 
                     if ( oldSurf != surf )
                     {
                        modIxes.add( i );
                     }
                  }
                  // Obstructions that already use the chosen surface on every face keep their
                  // surfaces and UV elements unchanged.
                  if ( modIxes.size() > 0 )
                  {
                     obst.setSurfaces( surfs );
                     IGeomNode newNode = obst.getGeom();
                     // Only the UV sets that the chosen surface requires are touched, and within
                     // each only the changed faces get the default mapper.
                     for ( String uvSet : uvSets )
                     {
                        newNode = newNode.applyUVElements( uvSet, 
                              ( ix, oldEl ) -> 
                                 modIxes.contains( ix ) ?
                                    FDSUtil.getDefaultTexMapper() :
                                    oldEl );
                     }
                     obst.setGeom( newNode );
                  }
               }
            }
         }
         else if ( d_eachFace.isSelected() )
         {
            // An empty table means load found nothing to show, so there are no per-face edits to
            // write.
            if ( d_model.d_surfaces.length == 0 )
            {
               return;
            }
            Map<IObstruction, int[]> faceOrders = getFaceOrders( deepObjs, geomEditor );
            SurfProp       surfProp = new SurfProp( faceOrders );
            for ( int i = 0; i < d_model.d_surfaces.length; i++ )
            {
               Surface surf = d_model.d_surfaces[ i ];
               // A null cell means a mixed or unset value, so that face keeps each object's
               // existing surface.
               if ( surf != null )
               {
                  surfProp.ix = i;
                  PropertyUtil.setProperty( surfProp, surf, deepObjs );
               }
            }
            // Edits are only recorded during the loop above; no obstruction changes until apply
            // runs for each one here.
            for ( IObstruction obj : deepObjs )
            {
               surfProp.apply( obj );
            }
         }
      }
      
      /**
       * Two-column face and surface table backed directly by the arrays passed to load; the
       * surface column shows names and turns edited names back into surfaces.
       */
      private static class TableModel extends AbstractTableModel
      {
         private static final long serialVersionUID = 4777606949118088408L;
         private String[]                 d_faceNames = new String[ 0 ];
         private Surface[]                d_surfaces = new Surface[ 0 ];

         public void load ( Surface[] surfs, String[] faceNames )
         {
            // The arrays are stored by reference, not copied, so edits through setValueAt write
            // into the array that was passed in.
            d_faceNames = faceNames;
            d_surfaces = surfs;
            fireTableDataChanged();
         }
         
         @Override
         public int getColumnCount ( )
         {
            return 2;
         }
         
         @Override
         public Class<?> getColumnClass ( int columnIndex )
         {
            // Both columns report String, so the surface column is edited as a name chosen from
            // the column options.
            switch ( columnIndex )
            {
               case 0 :
               {
                  return String.class;
               }
               default :
               {
                  return String.class;
               }
            }
         }
         
         @Override
         public String getColumnName ( int columnIndex )
         {
            switch ( columnIndex )
            {
               case 0 :
               {
                  return Intl.intl( "Face" );
               }
               default :
               {
                  return Intl.intl("Surface");
               }
            }
         }
         
         @Override
         public int getRowCount ( )
         {
            return d_surfaces.length;
         }
         
         @Override
         public boolean isCellEditable ( int rowIndex, int columnIndex )
         {
            // Only the surface column can be edited; face names are fixed by whatever supplied
            // them to load.
            return columnIndex == 1;
         }
         
         @Override
         public Object getValueAt ( int rowIndex, int columnIndex )
         {
            switch ( columnIndex )
            {
               case 0 :
               {
                  return d_faceNames[ rowIndex ];
               }
               case 1 :
               {
                  // Null cells show as blank, which matches the mixed or unset meaning they have
                  // in save.
                  return d_surfaces[ rowIndex ] == null ? null :
                     d_surfaces[ rowIndex ].getName();
               }
            }
            return null;
         }
         
         @Override
         public void setValueAt ( Object value, int rowIndex, int columnIndex )
         {
            switch ( columnIndex )
            {
               case 1 :
               {
                  if ( value == null )
                  {
                     d_surfaces[ rowIndex ] = null;
                  }
                  else
                  {
                     // Looks the surface up by name in the application-wide surface manager; a
                     // name it does not find stores whatever that lookup returns.
                     Surface        surf = EltaBex.getApp().getMediator().getSurfaceMgr(
                           ).get( (String)value );
                     d_surfaces[ rowIndex ] = (Surface)surf;
                  }
                  // The change event also reaches listeners added through addListener, which are
                  // called with a null event.
                  fireTableCellUpdated( rowIndex, columnIndex );
               }
            }
         }
      }
   }
}
