package eltabex.gui.geom;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.geom.Vent;
import eltabex.geom.Geometry;

import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.AARectangle;
import melvotra.geometry.objs.ExtrudedPoly;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.Point;
import melvotra.geometry.objs.WallGeom;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.gui.GridBagHelper;
import melvotra.gui.TitleSeparator;
import melvotra.gui.ValueField;
import melvotra.gui.guiDialog;
import melvotra.gui.guiPanel;
import melvotra.units.UnitDouble;
import melvotra.util.Global;
import melvotra.util.Pair;
import melvotra.util.Predicates;
import melvotra.util.PropertyUtil;

/**
 * Chooses the geometry editor for a selection and gives indexed, unit-aware access to geometry
 * values across many objects.
 */
public class GeomGuiUtil
{
    private static final List<Pair<Predicate<IGeomNode>, IEditorSupplier>>  
                                        EDITOR_FACTORY = new ArrayList<>();
    static
    {
        // Order matters: newEditor takes the first entry that matches every selected node, so an
        // earlier, broader entry would hide a later one.
        addEditor(Point.class, p -> new PointGeomEditor());
        addEditor(AABoxGeom.class, p -> new AABoxGeomEditor(true, true));
        addEditor(WallGeom.class, p -> new WallGeomEditor());
        addEditor(Vent.VentGeom.class, p -> new VentGeomEditor());
        addEditor(AARectangle.class, p -> new AARectangleEditor(true));
        // Polygons with more than one loop match no entry and get no shape editor.
        addEditor(IPolygon.class, p -> p.getNumLoops() == 1, p -> new PolygonEditor());
        addEditor(ExtrudedPoly.class, p -> new ExtrudedPolyEditor());
    }
    
    private static <T extends IGeom> void addEditor(Class<T> clazz, IEditorSupplier supplier)
    {
        addEditor(clazz, Predicates.alwaysTrue(), supplier);
    }
    
    private static <T extends IGeom> void addEditor(Class<T> clazz, 
                                            Predicate<T> filter,
                                            IEditorSupplier supplier)
    {
        // Only leaf nodes match; a node with children falls through to the transform editor or to
        // no editor. The cast is unchecked but is safe only because isInstance runs first.
        addEditor((IGeomNode n) -> clazz.isInstance(n.getLocalGeom()) && n.getChildren().isEmpty() && filter.test((T)n.getLocalGeom()),
                  supplier);
    }
    
    private static <T extends IGeom> void addEditor(Predicate<IGeomNode> filter,
                                            IEditorSupplier supplier)
    {
        EDITOR_FACTORY.add(new Pair<>(filter, supplier));
    }
    
    /**
     * @param objs  non-null
     * @return      null if one cannot edit these objects
     */
    public static IGeomEditor newEditor(Collection<? extends IPyroGeomSrc> objs)
    {
        // An empty selection has no common editor.
        if(objs.isEmpty()) return null;
        List<IGeomNode> allGeom = new ArrayList<>(objs.size());
        for(IPyroGeomSrc obj:objs)
            allGeom.add(obj.getGeom());
        
        //find matching editor
        IGeomEditor geomEditor = null;
        for(Pair<Predicate<IGeomNode>, IEditorSupplier> pair:EDITOR_FACTORY)
            if(allGeom.stream().allMatch(pair.v1))
            {
                geomEditor = pair.v2.apply(objs);
                break;
            }
        // The transform editor is added even when no shape editor matches, so transformed nodes of
        // any shape can still be edited.
        boolean needsXformEditor = TransformEditor.isNeeded(objs);
        
        if(geomEditor != null && needsXformEditor)
            return new XformedGeomNodeEditor(geomEditor);
        if(geomEditor != null) return geomEditor;
        if(needsXformEditor) return new TransformEditor();
        return null;
    }
    /**
     * An abstract utility class for getting and setting different properties from a series of objects.<br>
     */
    public static abstract class AGeomProp<T extends IGeom> extends PropertyUtil.AProp<IPyroGeomSrc, Double>
    {
        private int    d_dataIx;

        /**
         * Constructs a geometry property with a data index of 0.
         */
        public AGeomProp()
        {
            this(0);
        }
        /**
         * Constructs a geometry property with the given data index.
         */
        public AGeomProp(int dataIx)
        {
            super(IPyroGeomSrc.class);
            this.d_dataIx = dataIx;
        }
        /**
         * Sets the data index. The underlying geometry is an array of data, and this index indicates which one
         * the property is targeting.
         */
        public void setIndex(int ix) { this.d_dataIx = ix; }
        /**
         * Saves the data of the given geometry into an array.
         * 
         * @param geom  non-null
         * @return      an array into which the data of interest has been saved
         */
        protected abstract double[] saveData(T geom);
        /**
         * Constructs a new geometry instance from a given geometry with the set double values from data replacing appropriate portions of the old geometry. 
         * 
         * @param geom   the geometry
         * @param data   the array of doubles containing the data
         * @return       the geometry resulting from replacing the data portion of info
         */
        protected abstract T constructGeom(T geom, double[] data);
        
        
        /**
         * @{@inheritDoc}. The index of the property that is being read is the one currently set.
         */
        @Override
        public Object get(IPyroGeomSrc obj)
        {
            IGeomNode  geom = obj.getGeom();  
            double[]   data = this.saveData((T)geom.getLocalGeom());
            
            // An index past the end of the saveData array throws ArrayIndexOutOfBoundsException.
            return data[this.d_dataIx];
        }
        /**
         * @{@inheritDoc}. The index of the property that is being modified is the one currently set.
         */
        @Override
        public void set(IPyroGeomSrc obj, Double prop)
        {
            IGeomNode       node      = obj.getGeom();
            // Reads all current values first, so only the indexed element changes and the others
            // round-trip unchanged.
            double[]        data      = this.saveData((T)node.getLocalGeom());
            data[this.d_dataIx] = prop.doubleValue();
            T   newGeom                = this.constructGeom((T)node.getLocalGeom(), data);
                
            // applyLocalGeom keeps the node's other state and swaps only the local geometry.
            obj.setGeom(node.applyLocalGeom(newGeom));
        }
    }
    
    /**
     * Gets the set of values corresponding to the given {@link AGeomProp} geometry property from a series of geometry.
     * 
     * @param objs     the objects containing geometry 
     * @param prop     the type of property to retrieve
     * @param numVals  the number of values expected (just indicates the number of values requested)
     * @param <T>      the type of geometry expected
     * @return         an array of <code>UnitDouble</code>s
     */
    public static <T extends IGeom> UnitDouble[] getDataVals(Collection<? extends IPyroGeomSrc> objs, AGeomProp<T> prop, int numVals, Unit srcUnit)
    {
        UnitDouble[] props = new UnitDouble[numVals];

        for (int m = 0; m < numVals; m++)
        {
            prop.setIndex(m);
            final Object val = PropertyUtil.getProperty(prop, objs);
         
            // A non-Double result, such as a mixed value across objects, becomes null so the
            // caller can show the field as blank.
            props[m] = !(val instanceof Double) ? null : new UnitDouble(((Double)val).doubleValue(), srcUnit);
        }

        return props;
    }  
    
    /**
     * Index m of vals goes to data index m; null entries are skipped, so those components stay as
     * they are on every object.
     */
    public static <T extends IGeom> void setDataVals(Collection<? extends IPyroGeomSrc> objs, AGeomProp<T> prop, Unit dstUnit, UnitDouble... vals)
    {
        for (int m = 0; m < vals.length; m++)
        {
            final UnitDouble prop1 = vals[m];
            
            if (prop1 == null) continue;
            
            prop.setIndex(m);
            PropertyUtil.setProperty(prop, prop1.getValue(dstUnit), objs);
        }
    }    
    
    /**
     * Gets the set of values corresponding to the given {@link AGeomProp} geometry property from a series of geometry.
     * 
     * @param objs      the objects containing geometry 
     * @param prop      the type of property to retrieve
     * @param numVals   the number of values expected (just indicates the number of values requested)
     * @param <T>       the type of geometry expected
     * @return          an array of <code>Double</code>s
     */
    public static <T extends IGeom> Double[] getDoubleDataVals(Collection<? extends IPyroGeomSrc> objs, AGeomProp<T> prop, int numVals)
    {
        return getDoubleDataVals(objs, prop, numVals, Unit.ONE, Unit.ONE);
    }  
    
    /**
     * Gets the set of values corresponding to the given {@link AGeomProp} geometry property from a series of geometry.
     * 
     * @param objs      the objects containing geometry 
     * @param prop      the type of property to retrieve
     * @param numVals   the number of values expected (just indicates the number of values requested)
     * @param <T>       the type of geometry expected
     * @return          an array of <code>Double</code>s
     */
    public static <T extends IGeom> Double[] getDoubleDataVals(Collection<? extends IPyroGeomSrc> objs,
            AGeomProp<T> prop, int numVals, Unit srcUnit, Unit dstUnit)
    {
        Double[] props = new Double[numVals];

        for (int m = 0; m < numVals; m++)
        {
            prop.setIndex(m);
            final Object val = PropertyUtil.getProperty(prop, objs);
         
            // With both units ONE the conversion is expected to leave the value as it is, which is
            // how the unitless overload uses it.
            props[m] = !(val instanceof Double) ? null : UnitDouble.convert(((Double)val).doubleValue(), srcUnit, dstUnit);
        }

        return props;
    }  
    public static <T extends IGeom> void setDoubleDataVals(Collection<? extends IPyroGeomSrc> objs, AGeomProp<T> prop, Double... vals)
    {
        setDoubleDataVals(objs, prop, Unit.ONE, Unit.ONE, vals);
    }    
    public static <T extends IGeom> void setDoubleDataVals(Collection<? extends IPyroGeomSrc> objs, AGeomProp<T> prop,
            Unit srcUnit, Unit dstUnit, Double... vals)
    {
        for (int m = 0; m < vals.length; m++)
        {
            final Double prop1 = vals[m];
            
            if (prop1 == null) continue;
            
            prop.setIndex(m);
            PropertyUtil.setProperty(prop, UnitDouble.convert(prop1.doubleValue(), srcUnit, dstUnit), objs);
        }
    }
    
    /**
     * Builds an editor from the selected objects.
     */
    private interface IEditorSupplier extends Function<Collection<? extends IPyroGeomSrc>, IGeomEditor<?extends IGeom>>
    {
    }
    /**
     * A class used for editing geometry nodes
     */
    private static class XformedGeomNodeEditor extends       guiPanel implements IGeomEditor
    {
        private static final long serialVersionUID = -6235819727843229411L;
        public final TransformEditor    d_xformEditor;
        public final IGeomEditor      d_baseEditor;
        
        /**
         * @param baseEditor    non-null
         */
        public XformedGeomNodeEditor(IGeomEditor baseEditor)
        {
            this.d_xformEditor = new TransformEditor();
            this.d_baseEditor  = baseEditor;
            
            GridBagHelper gb = new GridBagHelper(this);
            // transformation properties
            gb.addFilledRow(new TitleSeparator(Intl.intl("Transformation")));
            gb.addIdentRow(this.d_xformEditor.getPanel(), 1.0, 0);
            // structure properties
            gb.addFilledRow(new TitleSeparator(String.format(Intl.intl("%s Properties"), this.d_baseEditor.getGeomName())));
            gb.addIdentRow(this.d_baseEditor.getPanel(), 1.0, 0);
            gb.finalizeRows();
        }        
        
        @Override
        public String getGeomName()
        {
            return this.d_baseEditor.getGeomName();
        }
        
        @Override
        public guiPanel getPanel()
        {
            return this;
        }


        @Override
        public void load(Collection geoms)
        {
            this.d_xformEditor.load(geoms);
            this.d_baseEditor.load(geoms);
        }
        @Override
        public void save(Collection geoms)
        {
            this.d_xformEditor.save(geoms);
            this.d_baseEditor.save(geoms);
        }
        
        @Override
        public boolean validateData(Collection geoms, 
                                 boolean showWarn, boolean allowModify)
        {
            // Short-circuit: the shape data is not checked once the transform fails.
            return this.d_xformEditor.validateData(showWarn, allowModify)
                 && this.d_baseEditor.validateData(geoms, showWarn, allowModify);
        }
        
        @Override
        public int getNumFaces()
        {
            return this.d_baseEditor.getNumFaces();
        }
        @Override
        public String[] getFaceNames()
        {
            return this.d_baseEditor.getFaceNames();
        }
        @Override
        public int[] getFaceOrder(IGeomNode geom)
        {
            return this.d_baseEditor.getFaceOrder(geom);
        }
    }
    
    /**
     * Compares a min field and a max field. When one field is blank, the values already stored
     * across the objects stand in for it.
     */
    public static <T extends IGeom> boolean validateMinMax(Component parent, ValueField<UnitDouble> min, 
                             ValueField<UnitDouble> max, String minLbl, String maxLbl, 
                             boolean equalAllowed, AGeomProp<T> propEditor, 
                             int minix, int maxix,
                             Collection<? extends IPyroGeomSrc> geoms,
                             boolean showWarn, boolean allowModify)
    {
        
        if (min.isEmpty() && max.isEmpty()) return true;
        
        final UnitDouble minVal, maxVal;
        
        if (!min.isEmpty() && !max.isEmpty())
        {
            minVal = min.getValue();
            maxVal = max.getValue();
        }
        
        else if (!min.isEmpty())
        {
            // When max is blank, the smallest stored max is used, so the check holds for every
            // object. For example, stored maxes of 3 and 5 with min set to 4 fail, because the 3
            // is below 4.
            final double[] maxValRange = GeomGuiUtil.getValueRange(propEditor, maxix, geoms);
            
            minVal = min.getValue();
            // Range values are taken to be in Geometry.LU.
            maxVal = new UnitDouble(maxValRange[0], Geometry.LU);
            
            // The label becomes the numeric value, so the warning names the number that failed.
            maxLbl = Global.format(maxVal);
        }
        else
        {
            // When min is blank, the largest stored min is used. For example, stored mins of 1 and
            // 2 with max set to 2 fail when equal values are not allowed.
            final double[] minValRange = GeomGuiUtil.getValueRange(propEditor, minix, geoms);
            
            minVal = new UnitDouble(minValRange[1], Geometry.LU);
            maxVal = max.getValue();
            
            minLbl = Global.format(minVal);
        }        
        
        final boolean result = GeomGuiUtil.validateMinMax(parent, minVal, maxVal, 
                                               minLbl, maxLbl, equalAllowed, 
                                               showWarn, allowModify);
        
        // Moves focus to the min field only when editing is allowed, even if the max field caused
        // the failure.
        if (!result && allowModify) min.requestFocus();
        
        return result;   
    }
 
    public static <T extends IGeom> boolean validateMinMax(Component parent, UnitDouble minVal, 
                                            UnitDouble maxVal, String minLbl, String maxLbl, 
                                            boolean equalAllowed, 
                                            boolean showWarn, boolean allowModify)
    {
        
        // When equal values are allowed only min > max fails; otherwise min >= max fails. For
        // example, 2 and 2 pass only when equality is allowed.
        final int compare = minVal.compareTo(maxVal);
        
        if (equalAllowed && (compare > 0))
        {
            if (showWarn)
                guiDialog.showInvalidEntryMessage(parent, String.format(Intl.intl("%1$s must be less than or equal to %2$s."), minLbl, maxLbl));

            return false;
        }
        else if (!equalAllowed && (compare >= 0))
        {
            if (showWarn)
                guiDialog.showInvalidEntryMessage(parent, String.format(Intl.intl("%1$s must be less than %2$s."), minLbl, maxLbl));

            return false;
        }
        
        return true;
    }
    
    /**
     * Gets the range of the values of the given property over the given objects.
     * 
     * @param propIx  the index of the property value
     * @return   a length-2 array containing min and max value
     */
    public static <T extends IGeom> double[] getValueRange(AGeomProp<T> propEditor, int propIx, Collection<? extends IPyroGeomSrc> geoms)
    {
        propEditor.setIndex(propIx);
        // Starts with an inverted range so the first value sets both ends. With no objects it
        // returns {MAX_VALUE, -MAX_VALUE}.
        final double[] valRange = {java.lang.Double.MAX_VALUE, -java.lang.Double.MAX_VALUE};
        
        // PropertyUtil.getProperty visits each object through this wrapper; the wrapper records
        // the min and max on the side and discards the combined result.
        PropertyUtil.getProperty(new PropertyUtil.AProp<IPyroGeomSrc, Double>(IPyroGeomSrc.class)
        {
    
            @Override
            public Object get(IPyroGeomSrc obj)
            {
                // Unboxing throws NullPointerException if any object yields no value.
                double val = (Double) propEditor.get(obj);
    
                if (val < valRange[0]) valRange[0] = val;
                if (val > valRange[1]) valRange[1] = val;
                return val;
            }
    
            @Override
            public void set(IPyroGeomSrc obj, Double prop)
            {
            }
        }, geoms);
       
        return valRange;
    }    
}
