/*
 * Pastes geometry entries whose root is the scene geometry or the elevator root. Before anything
 * is written, getPasteHints takes the union of the bounds of every geometry source in the pasted
 * object and queries the model's geometry locator; a hit on any egress component sets the hint
 * that makes Paste ask for an offset. pasteApply then picks an insert composite, registers the
 * materials the object uses, inserts it, applies the chosen transform and tidies the affected
 * egress rooms, all under one write lock and one undo block.
 */
package merlin.actions.copypaste;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.TransformAction;
import merlin.actions.Undo;
import merlin.actions.importgeom.ImportUtil;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.elevators.ElevatorRoot;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.material.Material;
import merlin.geom.IMerlinGeomSrc;

import melvotra.geometry.AABox;
import melvotra.geometry.AABoxTest;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.gui.IDomainObject;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.util.IdentityHashSet;
import melvotra.util.Warning;

public class GeomPasteHandler implements PasteHandler {

	@Override
	public boolean isHandlerFor(IDomainObject obj, String mdRootClassName) {
		return GeomComposite.class.getName().equals(mdRootClassName) ||
				ElevatorRoot.class.getName().equals(mdRootClassName);
	}

	@Override
	public PasteHints getPasteHints(MerlinData md, Map<IDomainObject,String> pasteObjMap, IDomainObject pasteObj) {
		PasteHints hints = new PasteHints();
		
		// The query box covers the whole pasted object, so overlap by any of its parts with
		// existing geometry counts, not just overlap by one element.
		ITest<AABox> test = new AABoxTest(getBounds(pasteObj), 1e-6);
		List<IEgressComp> hitComps = new ArrayList<>();
		// Only hits that are egress components are collected; other displayable sources the
		// locator reports are ignored.
		IResult<IDisplayableGeomSrc> result = new IResult<IDisplayableGeomSrc>() {
			@Override
			public void mark(IDisplayableGeomSrc src, Containment containment) {
				if (src instanceof IEgressComp) {
					hitComps.add((IEgressComp) src);
				}
			}
		};
		md.geomLocation.getLocator().find(test, result, 3);
		
		// This only requests the prompt; the transform itself is filled in later, once, by
		// Paste.preparePasteHandlers.
		hints.geomTransformShouldPrompt = !hitComps.isEmpty();
					
		return hints;
	}
	
	private static AABox getBounds(IDomainObject<MerlinData> obj) {
		Collection<IMerlinGeomSrc> elems = flattenToType(obj, IMerlinGeomSrc.class);
		
		// If the object has no geometry sources, the box is returned as constructed, with nothing
		// added.
		AABox bounds = new AABox();
		for (IMerlinGeomSrc elem : elems) {
			bounds.add(elem.getBounds());
		}
		return bounds;
	}
	
	/**
	 * A composite yields all its descendants of the given type, and a single matching object
	 * yields a one-element list; anything else yields an empty list, after an assertion failure
	 * when assertions are enabled.
	 */
	private static <T> Collection<T> flattenToType(IDomainObject<MerlinData> obj, Class<T> type) {
		if (obj instanceof Composite) {
			return ((Composite<?>) obj).flatten(type);
		} else if (obj != null && type.isAssignableFrom(obj.getClass())) {
			return Arrays.asList(type.cast(obj));
		} else {
			assert false : "Unknown geom element: " + obj.getClass();
			return Collections.emptyList();
		}		
	}
	
	

	@Override
	public void pasteApply(MerlinData md, MerlinApp app, Map<IDomainObject, String> pasteObjMap,
			Map.Entry<IDomainObject, String> pasteEntry, PasteHints hints, Collection<IDomainObject> selectAccum,
			Collection<Composite<ICompElement>> selectedComposites, Collection<IMerlinObj> selectedLeaves,
			Collection<Warning> warnings) {
		
		IDomainObject<MerlinData> pasteObj = pasteEntry.getKey();
		
		Composite<ICompElement> defaultRoot = PasteHandlerUtil.getDefaultRoot(md, pasteEntry);
		Composite<ICompElement> insertRoot = PasteHandlerUtil.getBestPasteTarget(
				md, pasteObj, defaultRoot, selectedComposites, selectedLeaves);

		// The entry is dropped with only a console message; nothing is added to warnings.
		if (insertRoot == null) {
			System.err.printf("[WARN] [%s] unable to find valid insert location: %s%n", this.getClass().getName(), pasteObj);
			return;
		}

		// Flattened before insertion so the material scan and the transform act on the same
		// leaves.
		Collection<IMerlinObj> geomObjs = flattenToType(pasteObj, IMerlinObj.class);
		Set<Material> usedMats = new IdentityHashSet<Material>();
		ImportUtil.getUsedMaterials(geomObjs, usedMats);

		md.beginWrite();
		try {
			Undo.begin(Intl.intl("Set Offset"));
			// Materials are registered before the objects that use them are inserted; ones the
			// model already holds are not added again.
			for (Material mat : usedMats) {
				if (!md.materials.isLocal(mat)) {
					md.materials.add(mat);
				}
			}
			PasteHandlerUtil.pasteInto(md, insertRoot, pasteEntry);
			
			List<EgressRoom> toClean = new ArrayList<>();
			// The transform runs after insertion, and every room it reports through toClean::add
			// is cleaned afterwards; with the identity hint (no prompt, or the offset declined)
			// geometry stays where it was copied.
			TransformAction.transform(app, md, toClean::add, geomObjs, 0, hints.geomTransform);
			EgressRoom.cleanup(md, toClean);
			
			selectAccum.add(pasteObj);
			Undo.end(md);
		} finally {
			// The lock is released even if a step throws, but Undo.end is then skipped.
			md.endWrite();
		}

	}

}
