/*
 * Moves the selected geometry vertically through a dialog, optionally flattening it. The action is
 * enabled while TransformAction finds valid objects. run measures their combined z range under the
 * read lock and seeds SetZDialog with that range and with the settings kept from the last OK. It
 * also lets the user click points in the model view to fill in the absolute target height. OK
 * queues an operation that calls setZ under the write lock in one undo group, cleans up the rooms
 * it reports and warns about objects that could not be flattened.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.gui.SetZDialog;
import merlin.mv.ModelView;
import merlin.mv.tools.IPointPickListener;
import merlin.mv.tools.ZPickListener;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.IDOF;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.ScaleXform;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.gui.AbstractDlgListener;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IPropertySet;
import melvotra.util.Pair;
import melvotra.util.PropertySet;
import melvotra.util.theUtil;

public class SetZAction extends AMerlinOp implements IEventObserver {

    public static final UIHook UI_HOOK = new UIHook( new SetZAction(),
                                                     Intl.intl( "Set Z..." ) );
    /**
     * Dialog settings saved on the last OK, reused to seed the next dialog; null until OK has been
     * pressed once. Because UI_HOOK holds one shared instance, these settings carry over between
     * invocations through that hook.
     */
    private IPropertySet d_lastProps;

    public SetZAction() {
        super();
        // Only changes to geometry sources re-run update, which recomputes enablement from the
        // current valid objects.
        SelectionObserver.add( this, IMerlinGeomSrc.class );
        d_lastProps = null;
        update( null );
    }

    @Override
    public void update( Events events ) {
        MerlinData md = MerlinApp.getApp().getData();
        setEnabled( !TransformAction.getValidObjs( md ).isEmpty() );
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        ModelView mv = app.getModelView();
        Collection<IMerlinObj> transformObjs;
        final boolean anyHasHeight;
        final double minz;
        final double maxz;

        md.beginRead();
        try {
            transformObjs = TransformAction.getValidObjs( md );
            boolean _anyHasHeight = false;
            AABox bounds = new AABox();
            for( IMerlinGeomSrc obj : TransformAction.getGeom( transformObjs ) ) {
                AABox geomBounds = obj.getGeom().getBoundingBox( new AABox() );
                // An object has height when its bounding box spans more than one z value; a flat
                // object has equal minimum and maximum z.
                _anyHasHeight = _anyHasHeight || ( geomBounds.getMinZ() != geomBounds.getMaxZ() );
                bounds.add( geomBounds );
            }
            anyHasHeight = _anyHasHeight;
            // When no geometry was added to the bounds and the box stays invalid, the range
            // defaults to 0 to 0.
            minz = bounds.isValid() ? bounds.getMinZ() : 0;
            maxz = bounds.isValid() ? bounds.getMaxZ() : 0;
        } finally {
            md.endRead();
        }
        final SetZDialog dlg = new SetZDialog( app.getMainFrame(),
                                               new UnitDouble( minz, Geometry.LENGTH_UNIT ),
                                               new UnitDouble( maxz, Geometry.LENGTH_UNIT ),
                                               anyHasHeight );
        // Each clicked point switches the dialog to an absolute move and fills in the clicked z,
        // so the target height can be picked from the model.
        final IPointPickListener pickListener = new ZPickListener() {
            final Set<UnitDouble> pickedHeights = new HashSet<>();

            @Override
            public void pointPicked( final IMerlinGeomSrc source, final UnitPoint3D p ) {
                // Saving, editing two properties and loading back keeps every other field the user
                // has set in the dialog.
                IPropertySet props = dlg.save();
                // Set UI to move-absolute.
                props.set( SetZDialog.PROP_MOVE_OPTION, SetZDialog.MoveOption.MOVE_ABS );

                // Update the offset.
                props.set( SetZDialog.PROP_MOVE_TO_LOCATION, p.zu() );

                dlg.load( props );
            }

            @Override
            public void stopPicking() {}
        };

        // Load the properties from the previous invocation of the dialog, if any.
        IPropertySet initProps;
        // On first use the dialog defaults to an absolute move to the lowest z of the selection,
        // so pressing OK unchanged puts each object's lowest point at that height; objects with
        // lowest points at 0 and 3 would both end with their lowest point at 0.
        if( d_lastProps != null ) {
            initProps = d_lastProps;
        } else {
            initProps = new PropertySet();
            initProps.set( SetZDialog.PROP_MOVE_OPTION, SetZDialog.MoveOption.MOVE_ABS );
            initProps.set( SetZDialog.PROP_MOVE_TO_LOCATION, new UnitDouble( minz, Geometry.LENGTH_UNIT ) );
        }
        dlg.load( initProps );

        dlg.addDlgListener( new AbstractDlgListener() {
            @Override
            public void okPressed() {
                AMerlinOp op = new AMerlinOp() {
                    @Override
                    public void run( MerlinApp app, MerlinData md ) {
                        md.beginWrite();
                        try {
                            Undo.begin( Intl.intl( "Set Z" ) );
                            // The settings are saved inside the queued operation at the moment it
                            // runs, and that same instance is passed to setZ.
                            d_lastProps = dlg.save();
                            List<EgressRoom> toClean = new ArrayList<>();
                            // toClean::add collects the rooms that transforms report; cleanup runs
                            // once after every transform and before Undo.end, so it falls in the
                            // same undo step.
                            int unflattened = setZ( app, md, transformObjs, d_lastProps, toClean::add );
                            EgressRoom.cleanup( md, toClean );
                            Undo.end( md );

                            // If we unflattened some objects, let the user know.
                            if( unflattened != 0 ) {
                                // The warning is queued with md.uiLater rather than shown from
                                // inside the write-locked operation; unflattened is effectively
                                // final, so the lambda may capture it.
                                md.uiLater(() -> {
                                    JOptionPane.showMessageDialog( app.getMainFrame(),
                                                                   String.format( Intl.intl( "%d objects could not be flattened." ),
                                                                                  unflattened ),
                                                                   Intl.intl( "Unflattened Objects" ),
                                                                   JOptionPane.WARNING_MESSAGE );
                                });
                            }
                        } finally {
                            md.endWrite();
                        }
                    }
                };
                // transformObjs is the collection taken when the dialog opened, so objects
                // selected afterwards are not moved by this OK.
                UIHook.run( null, "SetZAction", op, 0 );

                // Point picking ends as soon as the operation is handed to UIHook; cancel and
                // close end it too, so each of these three ways out stops picking.
                mv.stopChoosingPoints();
            }

            @Override public void cancelPressed() { mv.stopChoosingPoints(); }
            @Override public void closePressed()  { mv.stopChoosingPoints(); }
        } );

        dlg.doModeless();

        // Finally, tell the model view to begin allowing picking of points.
        md.ui(() -> mv.startChoosingPoints( pickListener ));
    }

    private interface TriFunction<T1,T2,T3,R> {
        R accept( T1 t1, T2 t2, T3 t3 );
    }

    /**
     * Applies the move chosen in dlgProps to the geometry sources found in selObjs and passes
     * rooms needing cleanup to toClean. It returns how many objects were meant to be flattened but
     * accepted neither flatten transform; with flatten off the result is always 0. The caller
     * holds the write lock and an open undo group, as the OK operation does.
     */
    private static int setZ( MerlinApp app, MerlinData md,
                             Collection<? extends IMerlinObj> selObjs,
                             IPropertySet dlgProps, Consumer<? super EgressRoom> toClean ) {
        // The flag is unboxed from the property set, so it must be present as a Boolean.
        boolean flattenObjs = (boolean) dlgProps.get( SetZDialog.PROP_FLATTEN );

        // Flatten transforms are cached by target z and the invertible flag, so objects flattened
        // to the same height share one TransformInfo that is built only once.
        Map<Pair<Double,Boolean>,TransformInfo> flattenTransforms = new HashMap<>();
        // Function which computes the transform needed to flatten an object
        // at 'z'.
        Function<Pair<Double,Boolean>,TransformInfo> newFlattenTransform = p -> {
            double z = p.v1;
            boolean invertible = p.v2;
            // A zero scale squashes the object to height z with no thickness. The invertible
            // variant keeps a factor of 1e-9, so a 3 m tall object becomes 3e-9 m thick, which
            // some geometry may accept when it rejects a zero scale.
            double sz = invertible ? 1e-9 : 0 ; // Flatten to a thin layer or infinitely thin.
            ITransform flattenXform = TransformUtil.translate( 0, 0, z );
            return flattenXform.concatenate( new ScaleXform( 1, 1, sz ) ).getInfo();
        };

        // Track how many objects couldn't be flattened. A single-item array is useful to
        // allow it to be modified in a closure.
        int[] unflattened = new int[] { 0 };

        // Each case ends in break; only these three options are handled, and any other value
        // leaves every object unchanged and returns 0.
        switch( (SetZDialog.MoveOption) dlgProps.get( SetZDialog.PROP_MOVE_OPTION ) ) {
        case MOVE_REL:
            {
                // The move-relative option applies the same vertical transformation
                // to each object. If flatten is specified, then the transform itself
                // is concatenated with an appropriate "flatten" transform, unless
                // the object isn't compatible with the flatten transform, in which
                // case we can't flatten.
                double value = ((UnitDouble) dlgProps.get( SetZDialog.PROP_OFFSET_LOCATION ) ).get( Geometry.LENGTH_UNIT );
                // Every object gets the same translation; for example a value of 2.5 raises each
                // object by 2.5 in the length unit.
                ITransform tofs = TransformUtil.translate( 0, 0, value );
                TransformInfo xform = tofs.getInfo();
                if( !flattenObjs ) {
                    TransformAction.transform( app, md, toClean, selObjs, 0, xform );
                } else {
                    // Flatten each object at its own lowest point and combine that
                    // with 'xform'.
                    List<IMerlinGeomSrc> geoms = new ArrayList<>( TransformAction.getGeom( selObjs ) );
                    for( IMerlinGeomSrc obj : geoms ) {
                        IDOF dof = obj.getGeom().getDOF();
                        double minz = obj.getBounds().getMinZ();
                        // Each object is flattened at its own lowest z before the shared offset is
                        // added; an object spanning z 1 to 4 with a value of 2 ends as a layer at
                        // about z 3.
                        TransformInfo fxform = flattenTransforms.computeIfAbsent( new Pair<>( minz, false ),
                                                                                  newFlattenTransform );
                        // isAccepted checks the transform against the object's degrees of freedom.
                        // The zero-thickness version is tried first, then the thin one, and an
                        // object refusing both is only translated and counted.
                        if( !fxform.isAccepted( dof ) ) {
                            // Try a version of the xform that leaves a very thin, non-zero
                            // thickness instead of an infinitely thin surface.
                            fxform = flattenTransforms.computeIfAbsent( new Pair<>( minz, true ),
                                                                        newFlattenTransform );
                            if( !fxform.isAccepted( dof ) ) {
                                // This object can't be flattened; only move it.
                                fxform = TransformUtil.IDENTITY_INFO;

                                unflattened[0]++;
                            }
                        }

                        // Finally, combine the translation with the flatten transform.
                        TransformInfo oxform = xform.concatenate( fxform.xform );
                        TransformAction.transform( app, md, toClean, Collections.singleton( (IMerlinObj)obj ), 0, oxform );
                    }
                }
            }
            break;
        case MOVE_ABS:
            {
                // The move depends on each object's geometry, since the lowest point of
                // each object should end up at the requested height. Objects that can be
                // flattened are flattened directly onto that height; the rest are moved.
                double newz = ((UnitDouble)dlgProps.get( SetZDialog.PROP_MOVE_TO_LOCATION )).get( Geometry.LENGTH_UNIT );
                List<IMerlinGeomSrc> geoms = new ArrayList<>( TransformAction.getGeom( selObjs ) );
                List<IMerlinGeomSrc> moveObjs;
                if( !flattenObjs ) {
                    moveObjs = geoms;
                } else {
                    // All objects share the target height, so both flatten transforms are built
                    // once. Objects are sorted into those taking the zero-thickness version, those
                    // taking only the thin one, and those taking neither.
                    TransformInfo uixform = flattenTransforms.computeIfAbsent( new Pair<>( newz, false ),
                                                                               newFlattenTransform );
                    TransformInfo ixform = flattenTransforms.computeIfAbsent( new Pair<>( newz, true ),
                                                                              newFlattenTransform );

                    List<IMerlinGeomSrc> uiobjs = new ArrayList<>();
                    List<IMerlinGeomSrc> iobjs = new ArrayList<>();
                    moveObjs = new ArrayList<>();
                    for( IMerlinGeomSrc obj : geoms ) {
                        IDOF dof = obj.getGeom().getDOF();
                        if( uixform.isAccepted( dof ) ) {
                            uiobjs.add( obj );
                        } else if( ixform.isAccepted( dof ) ) {
                            iobjs.add( obj );
                        } else {
                            // Neither flatten transform accepts this object; just move it.
                            unflattened[0]++;
                            moveObjs.add( obj );
                        }
                    }

                    // Flatten the objects that accept one of the flatten transforms.
                    TransformAction.transform( app, md, toClean, theUtil.filter( uiobjs, IMerlinObj.class ), 0, uixform );
                    // Each flattenable group goes through a single transform call with its shared
                    // transform; the filter keeps only IMerlinObj instances, the type transform
                    // takes.
                    TransformAction.transform( app, md, toClean, theUtil.filter( iobjs, IMerlinObj.class ), 0, ixform );
                }

                // Move the remaining objects so that their lowest point is at 'newz'.
                for( IMerlinGeomSrc obj : moveObjs ) {
                    // With flatten off this moves every object; for example a lowest point of 1.2
                    // and newz of 3.0 gives dz 1.8.
                    double minz = obj.getBounds().getMinZ();
                    double dz = newz - minz;
                    TransformInfo oxform = TransformUtil.translate( 0, 0, dz ).getInfo();
                    TransformAction.transform( app, md, toClean, Collections.singleton( (IMerlinObj)obj ), 0, oxform );
                }
            }
            break;
        case MOVE_TO_MULTIPLE:
            {
                // Each object goes to the multiple of 'scale' (plus 'offset') nearest its
                // lowest point. It is flattened there if requested and possible, otherwise
                // it is only moved.
                double offset = ((UnitDouble)dlgProps.get( SetZDialog.PROP_MULTIPLE_OFFSET )).get( Geometry.LENGTH_UNIT );
                double scale = ((UnitDouble)dlgProps.get( SetZDialog.PROP_MULTIPLE_SCALE ) ).get( Geometry.LENGTH_UNIT );

                Function<IMerlinGeomSrc,TransformInfo> getObjXform = obj -> {
                    double minz = obj.getBounds().getMinZ();
                    // The nearest multiple is found by rounding; with offset 0.5, scale 3 and minz
                    // 4.2, (4.2 - 0.5) / 3 is about 1.23, which rounds to 1, so z is 3.5.
                    double i = Math.round( ( minz - offset ) / scale );
                    double z = offset + i * scale;
                    if( flattenObjs ) {
                        IDOF dof = obj.getGeom().getDOF();
                        TransformInfo uixform = flattenTransforms.computeIfAbsent( new Pair<>( z, false ),
                                                                                   newFlattenTransform );
                        if( uixform.isAccepted( dof ) ) {
                            return uixform;
                        }
                        TransformInfo ixform = flattenTransforms.computeIfAbsent( new Pair<>( z, true ),
                                                                                  newFlattenTransform );
                        if( ixform.isAccepted( dof ) ) {
                            return ixform;
                        }
                        // Counted only when flattening was requested and neither flatten transform
                        // fits; the object then falls through to a plain move.
                        unflattened[0]++;
                    }
                    // Either we don't want to flatten, or we can't.
                    return TransformUtil.translate( 0, 0, z - minz ).getInfo();
                };
                for( IMerlinGeomSrc obj : new ArrayList<>( TransformAction.getGeom( selObjs ) ) ) {
                    TransformInfo ti = getObjXform.apply( obj );
                    // A transform reported as identity is skipped, so objects needing no change
                    // are not passed to transform.
                    if( ti.isIdentity() ) continue;

                    TransformAction.transform( app, md, toClean, Collections.singleton( (IMerlinObj)obj ), 0, ti );
                }
            }
            break;
        }

        return unflattened[0];
    }
}
