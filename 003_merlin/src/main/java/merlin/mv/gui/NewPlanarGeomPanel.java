/*
 * Edits the Z drawing plane of a PlanarGeomBuilder, either by typing a value or by picking a point
 * in the 3D view. The Z controls exist only when the options bitmask contains PANEL_ZLOC;
 * otherwise d_zLoc stays null and the refresh code skips it. A typed value goes from the field
 * through updateZPlane into props, wrapped in pause(this)/resume. update returns early when the
 * props report this panel as the source, and otherwise copies Z_LOC changes back into the field.
 */
package merlin.mv.gui;

import java.awt.Component;
import java.util.Observable;

import javax.swing.JButton;
import javax.swing.JPanel;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.PlanarGeomBuilder;
import merlin.data.MerlinData;
import merlin.geom.IMerlinGeomSrc;
import merlin.gui.APropEditPanel;
import merlin.gui.IPropEditCommand;
import merlin.gui.MerlinUDF;
import merlin.mv.ModelView;
import merlin.mv.tools.IPointPickListener;
import merlin.mv.tools.ZPickListener;

import org.jscience.physics.units.SI;

import melvotra.gui.GridBagHelper;
import melvotra.gui.guiUnitDoubleField;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

/**
 * Panel for editing a PlanarGeomBuilder. Ensures the following properties stay
 * in sync between the props object and the GUI:
 * <li>Z location
 * 
 * <b>Note that for this panel to work, get/setProps() must be called!</b>
 */
public class NewPlanarGeomPanel<T extends PlanarGeomBuilder> extends APropEditPanel<T> {
	
	/**
	 * Option: Show the Z location controls
	 */
	public static final int PANEL_ZLOC = 1;
	
	private final MerlinData d_data;
	private guiUnitDoubleField d_zLoc;
	private JButton d_selectLocBtn;
	
	
	public NewPlanarGeomPanel(final MerlinData data, final int options) {
		super();
		d_data = data;
		setOptions(options);
	} 
	
	/**
	 * True only when every bit of option is set; for example, options 9 (1|8) passes for
	 * PANEL_ZLOC (1) and for NewPolyPanel's PANEL_ADD_POINT (8), but fails for 2.
	 */
	protected boolean testOption(int options, int option) {
		return ( (options & option) == option) ? true : false;
	}
	
	/**
	 * Called from the constructor, so the Z section comes before any section a subclass adds after
	 * calling super.
	 */
	protected void setOptions(int options) {
	    if(testOption(options, PANEL_ZLOC)) {
	        addSeparator();
	        addZLocPanel();
	    } 
	}
	
	private void addZLocPanel() {

		d_zLoc = initValueField(new MerlinUDF(0.0, SI.METER),
				new IPropEditCommand() {

					public void updateProp(final Component c,
							final boolean hardValidate) {
						updateZPlane(hardValidate);
					}
				});

		d_selectLocBtn = initButton(
				new JButton(Intl.intl("Pick Z from Scene")),
				new IPropEditCommand() {

					public void updateProp(final Component c,
							final boolean hardValidate) {
						final ModelView mv = MerlinApp.getApp().getModelView();
                        mv.getRenderComp().requestFocus();
						final IPointPickListener listener = new ZPickListener() {

							@Override
							public void pointPicked(
									final IMerlinGeomSrc source,
									final UnitPoint3D p) {

								// The picked point's Z is written without pause, so update sees
								// the change and refreshes the field. Picking stops after the
								// first point.
								props().setZLoc(p.zu());
								
								mv.stopChoosingPoints();
							}
							@Override
							public void stopPicking() {
							}
							
						};
						mv.startChoosingPoints(listener);

					}
				});
		final String selTT = Intl
		        .intl("Pick a point in the scene. The Z location of the chosen point"
                        + "<br>"
                        + "will determine the Z drawing plane.");
		d_selectLocBtn.setToolTipText("<html>" + selTT + "</html>");
		
		final JPanel zPanel = new JPanel();

		final GridBagHelper gb = new GridBagHelper(zPanel);

		// z location
		gb.addRow(Intl.intl("Z Plane:"), 2, d_zLoc,
				0, 1.0);
		
		gb.addRow(d_selectLocBtn, 0);
		addSection(zPanel);
	} 
	
	@Override
	public void setProps(T props) {
		// The base class stores the props first, because updateZPlaneCtrls reads them.
		super.setProps(props);

		updateZPlaneCtrls();
	}

	@Override
	public void update(Observable o, Object arg) {
		
		if (props() == null) {
			return;
		}

		T mvs = props();

		if (mvs.wasSource(this)) {
			return;
		}

		// Only a Z_LOC change refreshes the field; other property changes are left to subclasses.
		if (propChanged(PlanarGeomBuilder.Z_LOC)) {
			updateZPlaneCtrls();
		}


	}

	private void updateZPlane(final boolean hardValidate) {
		if (props() == null) {
			return;
		}

		// If validation fails, props keep their old Z; hardValidate is passed for both checks.
		if (d_zLoc.validateData(hardValidate, hardValidate)) {
			props().pause(this);
			props().setZLoc((UnitDouble) d_zLoc.getValue());
			props().resume();
		}
	}

	private void updateZPlaneCtrls() {
		if (d_zLoc != null) {
			// Needs non-null props. Skipped when PANEL_ZLOC was not requested, since d_zLoc is
			// then null.
			d_zLoc.setValue(props().getZLoc());
		}

	}

}
