/*
 * Each test builds a fresh PyroMod, edits it through its task manager as the application would,
 * and then asserts on the model before and after undo or redo. The delete helper gathers the
 * object's dependents from one dependency snapshot and puts one replacement task per dependent,
 * followed by the delete itself, into a single CompositeTask. One exec then makes one undo step,
 * which the undo assertions rely on. The application is created once before any test, because undo
 * and redo need it. The last test renders the model to an FDS file in a temporary folder and
 * searches the text.
 */
package eltabex.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.PyroTaskManager;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.mat.ReacByproducts;
import eltabex.domain.boundcond.mat.SolidPyrolysis;
import eltabex.domain.boundcond.mat.SolidReaction;
import eltabex.domain.boundcond.mat.ThermalProps;
import eltabex.domain.boundcond.surf.Fuel;
import eltabex.domain.boundcond.surf.IGeometry;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfComposition;
import eltabex.domain.boundcond.surf.SurfComposition.SurfLayer;
import eltabex.domain.boundcond.surf.SurfComposition.SurfLayer.SurfComponent;
import eltabex.domain.boundcond.surf.TempRegulation;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.devices.aspiration.Aspirator;
import eltabex.domain.devices.aspiration.AspiratorSampler;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.DepUtil;
import eltabex.domain.dependencies.Dependency;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.tasks.AddAutoRenameTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.domain.tasks.Tasks;
import eltabex.domain.view.SectionBox;
import eltabex.domain.view.View;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.FDSRenderer;
import eltabex.unitsystem.SIUS;

import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.AARectangle;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.units.UnitDouble;
import melvotra.util.CompositeTask;

/**
 * Model edits as the dialogs and the delete action run them through the model's task manager:
 * added objects keep the names they were given and undo/redo, deleting a control or a material
 * mends what referenced it (and undo puts it back), and new objects export to FDS.
 */
class ModelEditTest {
	/**
	 * Runs once, before every test in the class; the relative install path is resolved against the
	 * process's working directory.
	 */
	@BeforeAll
	static void app() throws Exception {
		// the task manager's undo/redo asks the application for its 3D view
		new EltaBex("EltaBex", new File("../stubs/install/eltabex").getCanonicalPath(), null);
	}

	/**
	 * A unit box from 0 to 1 on each axis with the model's default surface; the
	 * XB=0.0,1.0,0.0,1.0,0.0,1.0 expected in the FDS export comes from these corners.
	 */
	private static Obstruction newObst(PyroMod mod) {
		return new Obstruction("Obstruction", GeomNodeUtil.newNode(
			new AABoxGeom(new Point3d(0, 0, 0), new Point3d(1, 1, 1), 0)), new Surface[] {mod.getDefaultSurface()});
	}

	/** Runs the replacement tasks and the delete as one edit, the way the delete action builds it. */
	private static void delete(PyroMod mod, IPyroObject obj, IPyroObject replacement) {
		// The snapshot is taken before any task runs, so the dependents found are those of the
		// model as it stands at the moment of the delete.
		DepSnapshot deps = mod.getDependencies();
		CompositeTask<PyroMod> task = new CompositeTask<>(mod);
		// One replacement task per dependent; the control test passes null as the replacement and
		// expects the links to be cut rather than moved.
		for (Dependency dep : deps.getDependents(obj))
			task.addTask(DepUtil.getReplacementTask(deps, dep.source, obj, replacement));
		// Added after the replacement tasks, so the dependents' tasks come first in the composite;
		// a single undo later reverts the delete and all replacements together.
		task.addTask(Tasks.delete(obj));
		mod.getTaskManager().exec(task, "Delete", PyroTaskManager.OPT_RETAIN_CURR_TOOL);
	}

	@Test
	void addedObjectKeepsItsNameAndUndoes() {
		PyroMod mod = new PyroMod(true);
		// as the New Vent action and its dialog do
		Vent vent = new Vent(mod.getNames(Vent.class).generateName(), mod.getDefaultSurface(), new AARectangle());
		// Wrapping the add in a SelectTask is what makes the vent the selection checked just
		// below.
		SelectTask add = new SelectTask(mod, vent);
		add.addTask(new AddAutoRenameTask<IModelObj>(mod.getObstructions(), vent));
		mod.getTaskManager().exec(add, "Add Object", PyroTaskManager.OPT_RETAIN_CURR_TOOL);
		assertEquals("Vent1", vent.getName());
		assertEquals(Collections.singleton(vent), mod.getSelectionModel().getSelection());

		// Undo must remove the vent from the obstruction tree entirely.
		mod.getTaskManager().undo();
		assertTrue(mod.getObstructions().flatten(Vent.class).isEmpty());
		// Redo must bring back the same vent instance, still attached to this model as its domain.
		mod.getTaskManager().redo();
		assertEquals(Arrays.asList(vent), new java.util.ArrayList<>(mod.getObstructions().flatten(Vent.class)));
		assertSame(mod, vent.getDomain());
	}

	@Test
	void deletingAControlDisconnectsWhatItActivates() {
		PyroMod mod = new PyroMod(true);
		ControlBridge ctrl = new ControlBridge("C1");
		mod.getControls().add(ctrl);
		Obstruction door = newObst(mod);
		HvacDuct duct = new HvacDuct("Duct");
		mod.getObstructions().add(door);
		mod.getObstructions().add(duct);
		// Both objects take their input from the control's first output pin, giving the control
		// two dependents.
		door.getInputPin().connect(ctrl.getOutputPins().get(0));
		duct.getInputPin().connect(ctrl.getOutputPins().get(0));

		// With null as the replacement, both inputs are expected to be disconnected while the door
		// and the duct stay in the model.
		delete(mod, ctrl, null);
		assertTrue(mod.getControls().flatten().isEmpty());
		assertTrue(door.getInputPin().getConnections().isEmpty());
		assertTrue(duct.getInputPin().getConnections().isEmpty());
		assertTrue(mod.getObstructions().flatten(IModelObj.class).containsAll(Arrays.asList(door, duct)));

		// One undo restores the control and reconnects both pins to it.
		mod.getTaskManager().undo();
		assertEquals(Collections.singleton(ctrl), door.getInputPin().getConnectedSources());
		assertEquals(Collections.singleton(ctrl), duct.getInputPin().getConnectedSources());
	}

	@Test
	void undoingASamplerReplacementLeavesTheAspiratorOnTheOldSamplerOnly() {
		PyroMod mod = new PyroMod(true);
		Aspirator asp = new Aspirator("ASP", new FreePointLoc());
		AspiratorSampler s1 = new AspiratorSampler("S1", new FreePointLoc());
		AspiratorSampler s2 = new AspiratorSampler("S2", new FreePointLoc());
		mod.getDevices().add(asp);
		mod.getDevices().add(s1);
		mod.getDevices().add(s2);
		// The aspirator's sampler line starts on S1 only.
		asp.setSamplerLine(new Aspirator.SamplerLine(s1));

		// S2 replaces S1, so the aspirator is moved to S2 and dropped from S1.
		delete(mod, s1, s2);
		assertTrue(asp.isConnectedTo(s2));
		assertFalse(asp.isConnectedTo(s1));

		// Undo must leave the aspirator on S1 alone; a connection left over to S2 would fail the
		// last assertion.
		mod.getTaskManager().undo();
		assertTrue(asp.isConnectedTo(s1));
		assertFalse(asp.isConnectedTo(s2));
	}

	@Test
	void renamedSpeciesOfALumpedSpeciesIsReplacedWhenDeleted() {
		PyroMod mod = new PyroMod(true);
		ExSpec fuel = new ExSpec("FUEL", ExSpec.TYPE_PRIMITIVE);
		ExSpec soot = new ExSpec("SOOT", ExSpec.TYPE_PRIMITIVE);
		ExSpec mix = new ExSpec("MIX", ExSpec.TYPE_LUMPED_MASS);
		for (ExSpec spec : Arrays.asList(fuel, soot, mix))
			mod.getExSpecList().add(spec);
		// MIX is 100% FUEL by mass.
		mix.setComposition(ExSpec.TYPE_LUMPED_MASS, java.util.Map.of(fuel, 1.0));
		// renamed in the tree, as its rename does
		fuel.setName("FUEL2");

		// The species was renamed before the delete; the expected map shows the composition entry
		// is followed by the species object, not its earlier name, and moves to SOOT with the same
		// fraction 1.0.
		delete(mod, fuel, soot);
		assertEquals(java.util.Map.of(soot, 1.0), mix.getComposition());
	}

	@Test
	void materialOfALayerIsRequiredAndMergesIntoItsReplacement() {
		PyroMod mod = new PyroMod(true);
		Material wood = new Material("WOOD");
		Material gypsum = new Material("GYPSUM");
		mod.getMaterialMgr().add(wood);
		mod.getMaterialMgr().add(gypsum);
		// A layer 0.02 m thick, 30% WOOD and 70% GYPSUM by mass.
		SurfLayer layer = new SurfLayer(new UnitDouble(0.02, SI.METER),
			Arrays.asList(new SurfComponent(0.3, wood), new SurfComponent(0.7, gypsum)));
		SurfComposition defComp = new SurfComposition();
		// Reuses the default composition's inner temperature variant and backing, with this single
		// layer.
		SurfComposition comp = new SurfComposition(defComp.d_innerTempVariant, defComp.d_backing, null, Arrays.asList(layer));
		mod.getSurfaceMgr().add(new Surface("WALL", java.awt.Color.GRAY, null, new LayeredSurfDesc(IGeometry.DEFAULT,
			new Fuel.MaterialReac(), comp, null, null, false, null, TempRegulation.defaultCalcTempTR())));

		// Only the first dependent of WOOD is checked: the layer's surface, through a REQUIRED
		// link.
		Dependency dep = mod.getDependencies().getDependents(wood).iterator().next();
		assertEquals(DLink.REQUIRED, dep.link);

		// Replacing WOOD with GYPSUM, which is already in the layer, merges the two components:
		// 0.3 + 0.7 gives one GYPSUM component at 1.0.
		delete(mod, wood, gypsum);
		SurfComponent merged = layer.getComponents().iterator().next();
		assertEquals(1, layer.getComponents().size());
		assertSame(gypsum, merged.d_material);
		assertEquals(1.0, merged.d_massFraction, 1e-12);
		assertFalse(mod.getMaterialMgr().flatten().contains(wood));

		// Undo restores both components in their original order: WOOD first, then the component at
		// 0.7.
		mod.getTaskManager().undo();
		Iterator<SurfComponent> it = layer.getComponents().iterator();
		assertSame(wood, it.next().d_material);
		assertEquals(0.7, it.next().d_massFraction, 1e-12);
	}

	/**
	 * Builds one solid reaction per residue argument, each yielding its residue with the yield
	 * list [1.0]; passing ASH twice gives two reactions that leave the same residue.
	 */
	private static Material residueMaterial(String name, Material... residues) {
		List<SolidReaction> reacs = new ArrayList<>();
		for (Material residue : residues) {
			ReacByproducts byp = new ReacByproducts(List.of(1.0), List.of(residue), null, null, SIUS.newud(0, 48));
			reacs.add(new SolidReaction(new SolidReaction.Rate(1.0, 0.0, null,
				new SolidReaction.Rate.AESpec(SIUS.newud(1e8, 50), SIUS.newud(1.2e5, 54))), byp));
		}
		return new Material(name, new SolidPyrolysis(SIUS.newud(15000, 48), reacs), new ThermalProps());
	}

	@Test
	void materialWhoseReactionsShareAResidueIsOfferedAsReplacement() {
		PyroMod mod = new PyroMod(true);
		Material wood = new Material("WOOD");
		Material ash = new Material("ASH");
		// two reactions of FOAM leave the same residue
		Material foam = residueMaterial("FOAM", ash, ash);
		Material board = residueMaterial("BOARD", wood);
		for (Material m : Arrays.asList(wood, ash, foam, board))
			mod.getMaterialMgr().add(m);
		// Two reactions sharing the residue ASH must still count as valid residues.
		assertTrue(foam.hasValidResidues());

		// as the delete action lists what may replace WOOD in BOARD's reaction
		Dependency dep = mod.getDependencies().getDependents(wood).iterator().next();
		Set<IPyroObject> candidates = new LinkedHashSet<>(Arrays.asList(ash, foam));
		// Prunes the candidate set in place; the assertion requires both ASH and FOAM to survive,
		// so FOAM's shared residue must not disqualify it.
		dep.source.removeInvalidReplacements(wood, candidates);
		assertEquals(new LinkedHashSet<>(Arrays.asList(ash, foam)), candidates);
	}

	@Test
	void sectionBoxOfTheDefaultViewBelongsToTheModel() {
		PyroMod mod = new PyroMod(true);
		// View > Add Section Box on a model with no saved view: the box goes to the default view,
		// and Reset Section Box pauses the box's model
		View view = mod.getViews().getActiveView();
		SectionBox box = new SectionBox(new AABoxGeom(new Point3d(0, 0, 0), new Point3d(1, 1, 1), 0));
		// Setting the box through the view's property is what must give the box the model as its
		// domain.
		view.set(View.PROP_SECTION_BOX, box);
		assertSame(mod, box.getDomain());
		assertSame(mod.getViews(), view.getParent());
	}

	@Test
	void newObstructionAndVentExportToFDS(@TempDir Path dir) throws Exception {
		PyroMod mod = new PyroMod(true);
		Obstruction obst = newObst(mod);
		// A single red colour; the export is expected to write it as RGB=255,0,0.
		obst.setColors(new java.awt.Color[] {java.awt.Color.RED});
		mod.getObstructions().add(obst);
		// a vent left to find its own direction
		mod.getObstructions().add(new Vent("Vent1", mod.getDefaultSurface(), new AARectangle()));
		File fds = dir.resolve("m.fds").toFile();
		// Renders the whole model into the temporary file.
		FDS.newRenderer(mod, new FDSRenderProps(), FDSRenderer.RENDER_ORIGIN.DEFAULT).renderFile(fds);

		String out = new String(Files.readAllBytes(fds.toPath()), StandardCharsets.UTF_8);
		// Passing the file text as the message prints the full output when the check fails.
		assertTrue(out.contains("&OBST ID='Obstruction', XB=0.0,1.0,0.0,1.0,0.0,1.0, RGB=255,0,0"), out);
		assertTrue(out.contains("&VENT ID='Vent1'"), out);
		// No orientation (IOR) may be written anywhere in the file, including for the vent.
		assertFalse(out.contains("IOR"), out);
	}
}
