/*
 * Shows an object's name as a string in the scene. The text is read from the object when the
 * display is built and on each update() call. Selection only changes the text color. Every picking
 * method is an empty stub and the bounds are empty, so the label never takes part in hit testing.
 */
package eltabex.mv.displays;

import java.awt.Color;
import java.util.Collection;
import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.domain.INamed;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.nativebuffered.IDisplayable;
import melvotra.scene3d.nativebuffered.StringRenderer;
import melvotra.scene3d.picking.IBoxCollector;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;

/**
 * Displays the name of an object; not pickable and without bounds.
 */
public class NameDisplay
        extends StringRenderer
        implements IPyroDisplay
{
//------
//  ATTRIBUTES
//

	private static final long serialVersionUID = 3301429217063736864L;

	public final INamed 			  d_object;


//------
//  CONSTRUCTOR
//

	public NameDisplay(INamed object)
	{
		d_object = object;
		// Loads the name at once, so the label has text without a separate update call.
		update();
	}


//------
//  ACCESSORS
//

		public INamed getObject()
			{ return d_object; }


//------
//  MANIPULATORS
//

	// yellow when selected, default color otherwise
	public void setSelected(boolean selected)
	{
		if (selected)
			setColor(Color.YELLOW);
		else
			setColor(null);
	}


	public void update()
	{
		setString(d_object.getName());
	}


//------
//  MANIPULATORS
//

		public void getDisplayObjs(RenderTarget target, Collection<? super IDisplayable> displays)
		{
			switch (target)
			{
				// There is no break after the add, so control falls through to default, which only
				// breaks.
				case NORMAL:					// drawn only in the normal target
					displays.add(this);
				default:
					break;
			}
		}


		public void getAll(Consumer<Object> 	result, IIsectFilter filter)
			{;}


		/**
		 * Returns an empty box, so the label adds no extent to any bounds.
		 */
		public AABox getBounds()
			{ return new AABox(); }


		public void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull region)
			{;}


		public void pickPoints(IIsectCollector  isects,
							   IIsectFilter		filter,
							   Point3d			rayBegin,
							   Point3d			rayEnd,
							   Vector3d			rayDirN,
							   ITest<AABox>		tester)
			{;}
}
