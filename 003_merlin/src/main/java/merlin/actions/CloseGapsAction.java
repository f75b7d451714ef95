/*
 * Adds short boundary edges across narrow constrictions in selected rooms, then splits any room
 * that became disconnected and deletes small split-off pieces. `run` asks for a gap tolerance and
 * an optional minimum area, and keeps both in fields so the next run starts from them. It then
 * computes new models under a read lock and applies them under a write lock inside one undo step.
 * The static `closeGaps` methods do the geometry and can be used on their own.
 */
package merlin.actions;

import melvotra.util.CancelledException;
import java.awt.Component;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.geomops.SeparateGeom;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.egress.geom.EgressModelGeom;
import merlin.data.egress.geom.EgressRoom;
import merlin.geom.Geometry;
import merlin.geom.ModelConstrictor;
import merlin.gui.MerlinUDF;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import melvotra.geometry.LineSeg3D;
import melvotra.geometry.nmt.Edge;
import melvotra.geometry.nmt.Model;
import melvotra.gui.GridBagHelper;
import melvotra.gui.LinkStatus;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiProgressMonitor;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.TaskProgress;
import melvotra.util.ValueRange;
import melvotra.util.theUtil;

public class CloseGapsAction extends AMerlinOp implements IEventObserver
{
	/**
	 * The single instance created here observes the selection, so the dialog settings persist
	 * across uses of the action.
	 */
	public static final UIHook UI_HOOK = new UIHook(new CloseGapsAction(), Intl.intl("Close Gaps...,-,Close small gaps in the room by adding boundary edges."));

	private UnitDouble d_gapTol = new UnitDouble(6, NonSI.INCH);
	/**
	 * Defaults to the gap tolerance squared: 6 in × 6 in gives 36 in². A null value means small
	 * split-off rooms are kept.
	 */
	private UnitDouble d_minRoomArea = mulArea(d_gapTol, d_gapTol);

	public CloseGapsAction()
	{
		SelectionObserver.add(this, EgressRoom.class);
		update(null);
	}

	/**
	 * Keeps only the deep-selected rooms whose modifications are allowed; locked rooms are skipped
	 * silently rather than reported.
	 */
	protected Set<EgressRoom> getValidRooms(MerlinData md)
	{
		return theUtil.filter(md.selection.getDeepSelected(EgressRoom.class), new Predicate<EgressRoom>()
		{
			public boolean test(EgressRoom o) { return o.getModificationsAllowed(); }
		});
	}

	@Override
	public void update(Events events)
	{
		MerlinApp app = MerlinApp.getApp();
		MerlinData data = app.getData();
		MerlinSelectionModel sel = data.selection;

		// Enabled only while the selection holds nothing but rooms.
		this.setEnabled(sel.isExclusive(EgressRoom.class));
	}

	public void run(MerlinApp app, final MerlinData md)
	{
		MerlinUDF tolFld = new MerlinUDF(6);
		tolFld.setValueRange((ValueRange)UnitDoubleVR.above(0, SI.METER, false));
		tolFld.setValue(d_gapTol);

		// option: delete small, split-off rooms
		guiCheckBox keepLargeRoomsCB = new guiCheckBox(Intl.intl("Delete small, split-off rooms"), d_minRoomArea!=null);

		// option: minimum area of a split-off room to keep it
		MerlinUDF minRoomAreaFld = new MerlinUDF(4);
		minRoomAreaFld.setValueRange((ValueRange)UnitDoubleVR.above(0, SIUS.unit(4), false));
		// If deletion was turned off last time, the field falls back to the tolerance squared, so
		// it still shows a sensible value when re-checked.
		minRoomAreaFld.setValue(d_minRoomArea==null ? mulArea(d_gapTol, d_gapTol) : d_minRoomArea);
		LinkStatus.link(keepLargeRoomsCB, new Component[] { minRoomAreaFld });

		//
		// prompt for options
		//
		guiDialog dlg = new guiDialog(app.getActiveFrame(), Intl.intl("Close Gaps"), 9);
		GridBagHelper gb = new GridBagHelper(dlg.getDialogPane());
		gb.addRow(new Object[] { Intl.intl("Close gaps smaller than:"), tolFld });
		gb.addRow(new Object[] { keepLargeRoomsCB, 0 });
		gb.addIdentRow(new Object[] { Intl.intl("Minimum room area:"), minRoomAreaFld });
		gb.finalizeRows();

		// Any result other than 1 leaves the stored settings unchanged.
		if (dlg.doModal()!=1)
			return;

		d_gapTol = (UnitDouble)tolFld.getValue();
		d_minRoomArea = !keepLargeRoomsCB.isSelected() ? null : (UnitDouble)minRoomAreaFld.getValue();

		//
		// close gaps
		//
		TaskProgress progress = new TaskProgress();
		guiProgressMonitor pm = new guiProgressMonitor(app.getMainFrame(), Intl.intl("Closing Gaps"), true, progress);
		pm.begin();
		try
		{
			// Holds only rooms whose geometry actually changed. Identity keys and insertion order
			// make the write phase follow the selection order.
			Map<EgressRoom,Model> newRoomGeom = new LinkedIdentityHashMap<>();

			md.beginRead();
			try
			{
				// find gaps and construct new edges
				Set<EgressRoom> rooms = getValidRooms(md);
				for(EgressRoom room : rooms)
				{
					checkCancelled(progress);

					Model model = room.getModel();

					// The tolerance is converted to the geometry length unit, since `closeGaps`
					// works on raw doubles.
					Model newModel = closeGaps(model, d_gapTol.getValue(Geometry.LENGTH_UNIT));

					// if edges have been added, add to construction queue
					if (newModel!=model)
						newRoomGeom.put(room, newModel);
				}
			}
			finally
			{
				md.endRead();
			}

			// cancel now, before we modify, so we can ensure app state is consistent
			checkCancelled(progress);

			md.beginWrite();
			try
			{
				Undo.begin(Intl.intl("Close Gaps"));

				// update the room geom
				for(Map.Entry<EgressRoom,Model> entry : newRoomGeom.entrySet())
				{
					EgressRoom room = entry.getKey();
					Model newModel = entry.getValue();

					// The room's prior state is recorded before its geometry is replaced, so undo
					// can restore it.
					Undo.insertUndoEntry_restore(md, room);
					room.setGeom(new EgressModelGeom(newModel));
				}

				// remove split-off rooms that are too small
				Set<EgressRoom> toClean = new LinkedIdentityHashSet<>();
				// `separate` reports, for each changed room, the rooms it now consists of. Every
				// resulting room is passed to `toClean` for later cleanup.
				Map<EgressRoom,List<EgressRoom>> splitRooms = SeparateGeom.separate(md, newRoomGeom.keySet(), toClean::add);
				if (d_minRoomArea!=null)
				{
					final Set<EgressRoom> toDelete = new LinkedIdentityHashSet<>();
					for(Map.Entry<EgressRoom,List<EgressRoom>> entry : splitRooms.entrySet())
					{
						// Only rooms that really split are filtered. A room that stayed whole is
						// kept even if its area is below the minimum.
						if (entry.getValue().size()>1)
						{
							for(EgressRoom room : entry.getValue())
							{
								UnitDouble area = room.getArea();
								// The comparison is inclusive: a piece of exactly 36 in² with the
								// default minimum is deleted.
								if (area.compareTo(d_minRoomArea)<=0)
									toDelete.add(room);
							}
						}
					}

					if (!toDelete.isEmpty())
					{
						// Deleted rooms are taken out of the cleanup set, so cleanup never touches
						// them.
						toClean.removeAll(toDelete);
						Delete.deleteAll(md, toDelete);
					}
				}

				// clean up the remaining rooms
				EgressRoom.cleanup(md, toClean);

				Undo.end(md);
			}
			finally
			{
				md.endWrite();
			}
		}
		catch(CancelledException e)
		{
			// nothing to do
		}
		finally
		{
			pm.end();
		}
	}

	/**
	 * The second value is read in the first value's unit before multiplying, and the result takes
	 * that unit squared. For example, 6 in by 6 in gives 36 in².
	 */
	private static UnitDouble mulArea(UnitDouble first, UnitDouble second)
	{
		double d1 = first.getValueNoUnit();
		double d2 = second.getValue(first.getUnit());
		double result = d1 * d2;
		return new UnitDouble(result, first.getUnit().multiply(first.getUnit()));
	}

	/**
	 * Edges in group 1 count as boundary, all others as internal, and every edge may be split.
	 */
	public static Model closeGaps(Model model, double gapSize)
	{
		return closeGaps(model, gapSize, new ModelConstrictor.IEdgeClassifier()
		{
			@Override
			public boolean isBoundary(Edge edge) { return edge.partOfGroup(1); }

			@Override
			public boolean isInternal(Edge edge) { return !edge.partOfGroup(1); }

			@Override
			public boolean canSplit(Edge edge) { return true; }
		});
	}

	/**
	 * Copy-on-write: the model is cloned only when the first segment is added, so an unchanged
	 * model is returned as the same instance. Each constriction is a polyline; consecutive points
	 * become group-1 boundary segments, so a list with fewer than two points adds nothing. A
	 * non-positive gap size, or any throwable during the search, yields the original model, which
	 * callers treat as "no change".
	 */
	public static Model closeGaps(Model model, double gapSize, ModelConstrictor.IEdgeClassifier ecfr)
	{
		if (gapSize<=0)
			return model;

		Model result = model;
		try
		{
			List<List<Point3d>> constEdges = ModelConstrictor.findConstrictionEdges(model, ecfr, gapSize);
			for(List<Point3d> constEdge : constEdges)
			{
				for(int m=0; m<constEdge.size()-1; m++)
				{
					Point3d p1 = constEdge.get(m);
					Point3d p2 = constEdge.get(m+1);

					if (result==model)
						result = (Model)model.clone();

					result.addEdge(1, new LineSeg3D(p1, p2));
				}
			}
			return result;
		}
		catch(Throwable t)
		{
			t.printStackTrace();
			return model;
		}
	}
}
