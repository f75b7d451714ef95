package merlin.mv.manip;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.vecmath.Matrix4d;

import melvotra.geometry.GeomConstants;
import melvotra.geometry.IMutableGeomSrc;
import melvotra.geometry.objs.IDOF;
import melvotra.scene3d.IDisplayMgr;
import melvotra.util.theUtil;

/**
 * A base class defining the type of helper classes a ModelView uses for
 * its object transformation and copying.  This handles the generic
 * transformation progress and displays, and lets a subclass implement
 * how to transform an object or copy an object, as well as implement
 * the commit methods done when the user decides to finish.
 */
public abstract class ATransformMgr
{
	/**
	 * Main display manager for the domain. Only used to hide or re-show the original objects while
	 * copies or moved previews are drawn.
	 */
	private final IDisplayMgr<? super IMutableGeomSrc> d_dispMgr;
	private List<?> d_xformObjs;
	/**
	 * Null until the first accepted call to modify, and reset to null by end. Its length decides
	 * how many preview display managers exist.
	 */
	private Matrix4d[] d_xforms;
	private List<IDisplayMgr<? super IMutableGeomSrc>> d_xformDispMgrs;
	private IDOF d_dof;

	public ATransformMgr(IDisplayMgr<? super IMutableGeomSrc> dispMgr)
	{
		d_dispMgr = dispMgr;
		// Starts out empty, never null, so isTransforming and canTransform can call isEmpty
		// without a null check.
		d_xformObjs = Collections.EMPTY_LIST;
		d_xforms = null;
		d_xformDispMgrs = Collections.EMPTY_LIST;
	}


	/**
	 * Get the objects being transformed.  Empty if nothing is
	 * being transformed.
	 */
	public List<?> getXformObjects()
	{
		return d_xformObjs;
	}

	/**
	 * Test if there are any objects this transform manager can transform.
	 */
	public boolean canTransform()
	{
		return !d_xformObjs.isEmpty();
	}


	/**
	 * Test if an object is up for transformation.
	 */
	public boolean isTransforming()
	{
		return !d_xformObjs.isEmpty();
	}

	/**
	 * Test if the given object is up for transformation with a single transform.
	 */
	public boolean isTransforming(Object o)
	{
		// True only for single-transform moves. With several transforms the objects are being
		// copied, so no one object is itself the one transforming.
		return isTransforming() && d_xforms != null && d_xforms.length == 1 && d_xformObjs.contains(o);
	}

	/**
	 * Test if the transform is valid and we have an actual change
	 * from the original.
	 */
	public boolean isTransformValid()
	{
		if (!isTransforming() || d_xforms == null)
			return false;

		for (Matrix4d xform : d_xforms)
		{
			// One non-identity matrix is enough to count as a real change. An empty array gives
			// false.
			if (!xform.equals(GeomConstants.IDENTITY4d))
				return true;
		}

		return false;
	}


	/**
	 * Set the object(s) to transform.
	 */
	public void setTransformObjs(Collection<?> objs)
	{
		// Copies the collection, so later changes to the caller's collection don't affect the
		// objects being transformed.
		d_xformObjs = new ArrayList<>(objs);
	}


	/**
	 * Get the degrees-of-freedom the transform objects can move in.
	 * The result is cached until {@link #end} is called.
	 */
	public IDOF getDOF()
	{
		// Computed lazily from the current objects. It is not reset by setTransformObjs, only by
		// end, so changing objects mid-transform keeps the old DOF.
		if (d_dof == null)
			d_dof = getDOF( theUtil.<IMutableGeomSrc>filter(d_xformObjs, IMutableGeomSrc.class));

		return d_dof;
	}


	/**
	 * Get the DOF a set of objects have.  This is computed by getting
	 * each object's individual {@link IDOF} and then combining it.
	 */
	private static IDOF getDOF(Collection<? extends IMutableGeomSrc> geoms)
	{
		// A set, so objects sharing the same DOF are combined only once.
		Set<IDOF> dofs = new HashSet<>();
		for (IMutableGeomSrc src : geoms)
		{
			IDOF dof = src.getGeom().getDOF();
			dofs.add(dof);
		}

		return IDOF.group(dofs);
	}


	/**
	 * This is called whenever the object is being transformed.
	 * It makes sure the new transforms get applied to the preview
	 * displays.
	 */
	public void modify(Matrix4d... xforms)
	{
		// Check beforehand to make sure every transform can be inverted,
		// so we don't get a bunch of garbage in the model (and clipboard).
		try
		{
			for (Matrix4d xform : xforms)
			{
				Matrix4d temp = new Matrix4d(xform);
				// A singular matrix makes invert throw. The temp copy keeps the caller's matrix
				// unchanged.
				temp.invert();
			}
		}
		catch (Throwable e)
		{
			System.err.println("Cannot invert matrix.  Skipping transform.");
			// The whole call is dropped. Previews and the stored transforms keep their previous
			// values.
			return;
		}


		// Don't do anything if we just want to reset the original
		// obj to identity.
		if (!isTransforming() && areAllIdentity(xforms))
			return;

		// If the number of xforms changed, get rid of all displays
		// and create new ones.
		if (d_xforms == null || d_xforms.length != xforms.length)
		{
			for (IDisplayMgr<?> mgr : d_xformDispMgrs)
			{
				mgr.removeAll();
			}
			d_xformDispMgrs = Collections.EMPTY_LIST;

			// Add new display objs.  We need to add one for each objs,
			// however there is one already - the domain that the objects
			// really exist in.  So the first one is reused - move all
			// the objs aside to show, and then each subsequent xform
			// gets its own display mgr.
			int numMgrs = xforms.length > 1 ? xforms.length - 1 : 1;
			// Displays are rebuilt only when the count changes. Same-length calls reuse the
			// existing managers and only update their matrices.
			d_xformDispMgrs = Arrays.asList(generateDispMgrs(numMgrs));

			// Copy in the display objs
			Collection<IMutableGeomSrc> objs = filterObjs();
			for (IDisplayMgr<? super IMutableGeomSrc> mgr : d_xformDispMgrs)
			{
				mgr.addDisplays(objs);
			}
		}

		// Update the display
		// The originals are only shown if we are drawing multiple instances
		setOriginalsVisible(xforms.length > 1);

		if (xforms.length > 1)
		{
			// Modify each xform, making sure the first one correlates
			// with the entire xform in the domain.
			for (int m = 1; m < xforms.length; m++)  // start at 1 because 0 is the original
			{
				// Manager m - 1 draws transform m, because transform 0 belongs to the originals.
				IDisplayMgr<? super IMutableGeomSrc> mgr = d_xformDispMgrs.get(m - 1);

				mgr.setTransform(xforms[m]);
			}
		}
		else if (xforms.length == 1)
		{
			// If we have just one transform, render it with the
			// single preview display mgr.
			d_xformDispMgrs.get(0).setTransform(xforms[0]);
		}


		// Done - we're still transforming.
		d_xforms = xforms;
	}

	/**
	 * Get a collection of the current object to transform, filtered
	 * into {@link IMutableGeomSrc}s.  Subclasses should override this
	 * if doing something other than 1-to-1 tranformation.
	 */
	protected Collection<IMutableGeomSrc> filterObjs()
	{
		return theUtil.<IMutableGeomSrc>filter(d_xformObjs, IMutableGeomSrc.class);
	}

	/**
	 * Helper method for testing if all the given matrices are identity
	 * transforms.
	 */
	protected static boolean areAllIdentity(Matrix4d[] xforms)
	{
		for (Matrix4d xform : xforms)
		{
			if (!xform.equals(GeomConstants.IDENTITY4d))
				return false;
		}
		return true;
	}

	/**
	 * Mangement method that cleans up the state of this class and
	 * shows the original objects again.  If {@code commit} is true
	 * and something has actually been transformed, the transforms
	 * are committed via {@link #commit(List, Matrix4d[])}.
	 */
	public void end(boolean commit)
	{
		// Cache the xforms and objs before the fields are reset.
		List<?> xformObjs = d_xformObjs;
		// Held locally because the fields are reset below, before commit runs.
		Matrix4d[] xforms = d_xforms;

		// Sanity check on the requested commit.  We only bother commiting
		// if something has at least been moved.
		if (commit && xforms != null && areAllIdentity(xforms))
		{
			// All-identity transforms are treated as "nothing moved", so no commit happens.
			xforms = null;
			commit = false;
		}


		// Get rid of all xform displays and switch back to original model.
		for (IDisplayMgr<?> dm : d_xformDispMgrs)
		{
			dm.removeAll();
			// Clears the transform too, so a manager reused later doesn't start out offset.
			dm.setTransform(null);
		}
		setOriginalsVisible(true);

		// Reset all state
		d_xforms = null;
		d_xformObjs = Collections.EMPTY_LIST;
		d_dof = null;

		// Commit runs last, after state is reset and the originals are visible again, so the
		// subclass sees a finished transform.
		if (commit)
		{
			if (xforms != null && !xformObjs.isEmpty())
			{
				commit(xformObjs, xforms);
			}
		}
	}


	/**
	 * Set whether or not to show the original object.
	 */
	private void setOriginalsVisible(boolean visible)
	{
		// Uses the raw objects, not filterObjs, so subclass overrides don't change which originals
		// get hidden.
		Collection<IMutableGeomSrc> objs = theUtil.<IMutableGeomSrc>filter(d_xformObjs, IMutableGeomSrc.class);
		if (!visible)
			d_dispMgr.removeFromScene(objs);
		else
			d_dispMgr.addToScene(objs);
	}



	/**
	 * Create a number of display mgrs such that their displays are a copy of the
	 * source objects.  This is used for previewing copies before they're made.
	 * If passed in {@code count} of 1, then it returns a display mgr used for
	 * previewing the original objs if they move.
	 * The display mgrs returned should be empty.
	 */
	protected abstract IDisplayMgr<? super IMutableGeomSrc>[] generateDispMgrs(int count);


	/**
	 * Commit the objects transformed to the domain.  What "commit" means
	 * is depedent on what kind of transformer it is.
	 * This is called from {@link #end} if requested.
	 */
	protected abstract void commit(
		List<?> xformObjs,
		Matrix4d[] xforms);

}
