/*
 * Property panel for a 3D floor extractor, stacking a pick-location section, a parameter section
 * and an Extract button. Entering a location looks up the imported geometry at that point and
 * hands both to the extractor. The parameter section writes max slope, head height and gap
 * tolerance. The Extract button is enabled from canExtractFloor and starts extraction.
 */
package merlin.mv.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.FloorExtractor3D;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.geom.Geometry;
import merlin.geom.PointGeomFinder;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import melvotra.gui.GridBagHelper;
import melvotra.gui.guiLabel;
import melvotra.gui.guiUnitDoubleField;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.DoubleVR;

public class FloorExtractor3DPanel extends APropEditPanel<FloorExtractor3D> {        
    /**
     * Refreshes on PICK_POINT_CHANGED with row spacing 6, showing the extractor's current pick
     * point.
     */
    private final LocationPanel<FloorExtractor3D> d_locPanel =
        new LocationPanel<FloorExtractor3D>(6, FloorExtractor3D.PICK_POINT_CHANGED) 
        {
            @Override
            protected void updateFromProps(FloorExtractor3D props) {
                setValue(props.getPickPoint());
            }
            
            @Override
            protected void updateToProps(FloorExtractor3D props) {
                UnitPoint3D loc = getValue();
                
                // The geometry search runs under the application data's read lock, which is
                // released in finally even if the locator throws.
                MerlinData md = MerlinApp.getApp().getData();
                md.beginRead();
                try {
                    // Matches ImportedGeom objects at the entered point, converted to
                    // Geometry.LENGTH_UNIT, within a 1e-6 tolerance, skipping any flagged as
                    // ignored in model generation.
                    PointGeomFinder<ImportedGeom> finder = 
                        new PointGeomFinder<ImportedGeom>(
                                loc.getPoint3dValue(Geometry.LENGTH_UNIT), 1e-6, 
                                ImportedGeom.class, 
                                o -> !o.isIgnoredInModelGeneration());

                    md.geomLocation.getLocator().find(finder.test, finder.result, 0);
                    // With no hit, the pick point is set with a null geometry; with several hits,
                    // the first key in the result map's iteration order is used.
                    ImportedGeom pickGeom = 
                        finder.getResults().isEmpty() ? null :
                        (ImportedGeom) finder.getResults().keySet().iterator().next();     
                    // The extractor receives both the entered point and the found geometry in one
                    // call.
                    props.setPickPoint(loc, pickGeom);
                    
                } finally {
                    md.endRead();
                }
            }
        };
    private final PropPanel d_propPanel = new PropPanel();
    private final ExtractPanel d_extractPnl = new ExtractPanel();
    
    public FloorExtractor3DPanel() {
        super();
        addSection(d_locPanel);
        addSeparator();
        addSection(d_propPanel);
        addSeparator();
        addSection(d_extractPnl);
    }
    
    private static class PropPanel extends APropEditPanel<FloorExtractor3D> {
        /**
         * Slope is entered in degrees and bounded between 0 and 90; head height in meters must be
         * above zero, as must the gap tolerance.
         */
        private final guiUnitDoubleField d_maxSlopeFld = 
            initValueField(new MerlinUDF(NonSI.DEGREE_ANGLE, DoubleVR.between(0.0, 90.0, true, false)),
                true);
        private final guiUnitDoubleField d_maxHeadHeight = 
            initValueField(new MerlinUDF(SI.METER, DoubleVR.above(0.0, true)), true);
        private final guiUnitDoubleField d_gapTolerance = 
            initValueField(new MerlinUDF(6, DoubleVR.above(0.0, true)), true);
        
        public PropPanel() {
            // Responds to changes of gap tolerance, head height and slope.
            super(FloorExtractor3D.GAP_TOLERANCE,
                  FloorExtractor3D.HEAD_HEIGHT_CHANGED,
                  FloorExtractor3D.SLOPE_CHANGED);
            guiLabel slopeLbl = 
                new guiLabel(Intl.intl("Max Slope: "));
            slopeLbl.setToolTipText(
                    Intl.intl("Maximum traversable slope of 3D geometry."));
            
            guiLabel heightLbl = 
                new guiLabel(Intl.intl("Max Head Height:"));
            heightLbl.setToolTipText(
                    Intl.intl("Height at which to cut obstructions from the floor."));
            
            guiLabel gapLbl = 
                new guiLabel(Intl.intl("Gap Tolerance:"));
            gapLbl.setToolTipText(
                    Intl.intl("Minimum width of allowable gaps between walls (gaps smaller than this size are closed)."));
            
            GridBagHelper gb = new GridBagHelper(this);
            gb.addRow(new Object[] {slopeLbl, d_maxSlopeFld});
            gb.addRow(new Object[] {heightLbl, d_maxHeadHeight});
            gb.addRow(new Object[] {gapLbl, d_gapTolerance});
        }
        
        @Override
        protected void updateToProps(FloorExtractor3D props) {
            // All three setters run between pause and resume on the extractor.
            props.pause();
            props.setMaxHeadHeight((UnitDouble) d_maxHeadHeight.getValue());
            props.setMaxSlope((UnitDouble) d_maxSlopeFld.getValue());
            props.setGapTolerance((UnitDouble) d_gapTolerance.getValue());
            props.resume();
        }
        
        @Override
        protected void updateFromProps(FloorExtractor3D props) {
            d_maxSlopeFld.setValue(props.getMaxSlope());
            d_maxHeadHeight.setValue(props.getMaxHeadHeight());
            d_gapTolerance.setValue(props.getGapTolerance());
        }
    }
    
    private static class ExtractPanel extends APropEditPanel<FloorExtractor3D> {
        private final JButton d_extractBtn;
        
        public ExtractPanel() {
            // Listens for pick point changes, so the button's enabled state is re-read from
            // canExtractFloor after each new pick.
            super(FloorExtractor3D.PICK_POINT_CHANGED);
            d_extractBtn = initButton(new JButton(Intl.intl("Extract")));
    
            d_extractBtn.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The button is passed to extractFloor as the triggering component.
                    props().extractFloor(d_extractBtn);
                }
            });
            
            add(d_extractBtn);
        }
        
        @Override
        protected void updateFromProps(FloorExtractor3D props) {
            // Enabled exactly when the extractor reports canExtractFloor.
            d_extractBtn.setEnabled(props.canExtractFloor());
        }
    }
}
