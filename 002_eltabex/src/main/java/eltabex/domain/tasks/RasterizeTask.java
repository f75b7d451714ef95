package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.rasterization.FDSObjectRasterization;
import eltabex.domain.rasterization.FDSRasterization;
import eltabex.domain.rasterization.RasterizationOptions;

import melvotra.util.AUndoableTask;
import melvotra.util.CompositeTask;
import melvotra.util.Task;

/**
 * Converts objects to the FDS blocks that stand for them ("Convert to Blocks"), with the given
 * rasterization options (kept as the model's options); undo puts back the objects and options.
 * Objects merged into the blocks of another one (see {@link FDSRasterization#rasterize(List)}) are
 * removed.
 */
public class RasterizeTask extends AUndoableTask {
	private final PyroMod d_domain;
	private final List<FDSObject> d_objs;
	private final RasterizationOptions d_options;
	private RasterizationOptions d_oldOptions;
	private Task d_replace;

	public RasterizeTask(PyroMod domain, Collection<FDSObject> objs, RasterizationOptions options) {
		d_domain = domain;
		d_objs = new ArrayList<>(objs);
		d_options = options;
	}

	@Override
	public void run() {
		d_domain.pauseUpdates();
		// The old options are read on every run, so undo restores the ones set just before the
		// latest run.
		d_oldOptions = d_domain.getRastOptions();
		d_domain.setRastProps(d_options);
		// The replacement is built on the first run only, so a redo replays the same blocks
		// instead of rasterizing again.
		if (d_replace == null) {
			FDSRasterization rast = d_domain.getRasterizations();
			List<FDSObject> objs = new ArrayList<>();
			for (FDSObject obj : d_objs)
				if (rast.shouldRasterize(obj)) objs.add(obj);
			List<IPyroObject> olds = new ArrayList<>();
			List<IPyroObject> news = new ArrayList<>();
			List<IPyroObject> merged = new ArrayList<>();
			for (FDSObjectRasterization r : rast.rasterize(objs)) {
				IPyroObject frags = r.getFrags(d_options.geomGroups);
				// A rasterization without fragments is skipped, and its sources stay in the model.
				if (frags == null) continue;
				// The first source is replaced by the blocks. The other sources were merged into
				// those blocks and are deleted.
				olds.add(r.sources.get(0));
				news.add(frags);
				merged.addAll(r.sources.subList(1, r.sources.size()));
			}
			CompositeTask<PyroMod> task = new CompositeTask<>(d_domain);
			task.addTask(Tasks.replace(olds, news, true));
			task.addTask(Tasks.delete(merged));
			d_replace = task;
		}
		d_replace.run();
		d_domain.resumeUpdates();
	}

	@Override
	public void undo() {
		d_domain.pauseUpdates();
		// Undo reverses run: the objects come back first, then the old options.
		d_replace.undo();
		d_domain.setRastProps(d_oldOptions);
		d_domain.resumeUpdates();
	}
}
