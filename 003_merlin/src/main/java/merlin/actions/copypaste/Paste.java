/*
 * Paste action that reads from the system clipboard a map of domain objects to the class name of
 * the model root each came from. It is enabled only when at least one entry is supported, and it
 * re-checks this on selection events and clipboard flavor changes. performPaste runs in two
 * phases. Under the read lock, preparePasteHandlers gives each entry the first handler that
 * accepts it, gathers hints and warnings, and shows at most one offset prompt for the whole paste.
 * Then, under the write lock inside a "Paste" undo block, processPasteObjs lets each handler
 * insert its object, and the pasted objects become the selection; warnings are shown afterwards in
 * a modal dialog.
 */
package merlin.actions.copypaste;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.SelectionObserver;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.INamed;
import merlin.data.MerlinData;
import merlin.data.camera.CameraList;
import merlin.data.egress.FloorComposite;
import merlin.mv.gui.LocationPanel;

import org.jscience.physics.units.SI;

import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.gui.IDomainObject;
import melvotra.gui.WarningDlg;
import melvotra.gui.guiDialog;
import melvotra.units.UnitPoint3D;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.Pair;
import melvotra.util.Warning;
import melvotra.util.WarningReport;

public class Paste extends AMerlinOp implements IEventObserver {

	public static final Icon ICON = UIHook.loadIcon("melvotra/gui/graphics/Paste16.gif");
	public static final UIHook UI_HOOK = new UIHook(
			new Paste(),
			Intl.intl("&Paste...,V,Paste selected objects"),
			ICON
	);
	
	public Paste() {
		
		// Observing selections of any type plus clipboard flavor changes keeps the enabled state
		// current; update(null) sets it once at construction.
		SelectionObserver.add(this, Object.class);
		update(null);		
		Toolkit.getDefaultToolkit().getSystemClipboard().addFlavorListener(flavorEvent -> update(null));
	}
	
	/**
	 * False for an empty payload; true as soon as one entry is supported, e.g. a camera list next
	 * to an unsupported object still enables Paste.
	 */
	public boolean canPaste(Map<IDomainObject,String> payload) {
		return !payload.isEmpty() && !payload.entrySet().stream().allMatch(entry -> isUnsupported(entry.getKey(), entry.getValue()));
	}
	
	public static boolean isUnsupported(IDomainObject obj, String mdRootClassName) {
		Collection<String> supportedRoots = Arrays.asList(
				CameraList.class.getName(), FloorComposite.class.getName(), GeomComposite.class.getName()
		);		
		// Null objects are unsupported whatever their root name, and only these three roots pass.
		return obj == null || !supportedRoots.contains(mdRootClassName);
		}
	
	/**
	 * Returns the payload of objects to paste from the system clipboard.
	 */
	private Map<IDomainObject,String> getClipboardPayload(MerlinApp app, MerlinData md) {
		Toolkit defaultToolkit = Toolkit.getDefaultToolkit();
		Clipboard systemClipboard = defaultToolkit.getSystemClipboard();
		try {
			// Only the binary flavor is read; any other clipboard content yields an empty map.
			if (systemClipboard.isDataFlavorAvailable(PthCopyDataContainer.DATAFLAVOR_BINARY)) {
				Object clipboardData;
				try {
					clipboardData = systemClipboard.getData(PthCopyDataContainer.DATAFLAVOR_BINARY);
					PthCopyDataContainer pasteData = PthCopyDataContainer.deserialize((byte[]) clipboardData);
					return pasteData.getObjs();
				} catch (UnsupportedFlavorException | IOException e) {
					e.printStackTrace();
				}
			}
		} catch (IllegalStateException e) {
			// An IllegalStateException with exactly this message is swallowed silently, any other
			// is printed; both fall through to the empty map.
			if (!"cannot open system clipboard".equals(e.getMessage())) {
				e.printStackTrace();
			}
		}
		
		return Collections.emptyMap();				
	}
	
	public Collection<Warning> performPaste(MerlinData md, MerlinApp app, Map<IDomainObject,String> payload) {
		
		// Order matters: preparePasteHandlers takes the first handler that accepts an entry, so
		// the last one is consulted only when the two before it decline.
		PasteHandler[] handlers = new PasteHandler[] {	
				new GeomPasteHandler(),
				new FloorPasteHandler(),
				new DefaultPasteHandler()
		};
	
		List<Warning> warnings = new ArrayList<>();
		Map<IDomainObject, Pair<PasteHandler, PasteHints>> handlerMap;
		// Preparation only reads the model but may open modal dialogs, so it runs under the read
		// lock and before the undo block opens.
		md.beginRead();
		try {
			handlerMap = preparePasteHandlers(
					md, app.getMainFrame(), handlers, payload, warnings);
		} finally {
			md.endRead();
		}
		
		
		// The undo block opens before the write lock and is closed in the finally after the lock
		// is released, so it is ended even if a handler throws.
		Undo.begin(Intl.intl("Paste"));	

		md.beginWrite();
		try {
			processPasteObjs(md, app, handlerMap, payload, warnings);
		} finally {
			md.endWrite();
			Undo.end(md);
		}
		
		return warnings;
	}
	
	@Override
	public void run(MerlinApp app, MerlinData md) {
		// The clipboard is read again here rather than reusing the payload update saw.
		Map<IDomainObject, String> payload = getClipboardPayload(app, md);
		Collection<Warning> warnings = performPaste(md, app, payload);
		showWarnings(app, warnings);
	}
	
	public void showWarnings(MerlinApp app, Collection<Warning> warnings) {
		if (warnings.isEmpty()) {
			return;
		}
		
		WarningReport<Warning> rpt = new WarningReport<Warning>(Warning.class, Warning.getWarningInfoTypes(),Warning.getWarningInfoDescriptions(),0);		
		warnings.stream().forEachOrdered(rpt::addWarning);

		WarningDlg warnDlg = WarningDlg.create(app.getMainFrame(), Intl.intl("Warnings"), "", rpt);
		warnDlg.doModal();
		
	}

	
	@Override
	public void update(Events events) {
		// The events argument is not used; the constructor and the clipboard listener pass null.
		MerlinApp app = MerlinApp.getApp();
		MerlinData md = app.getData();		
		Map<IDomainObject, String> payload = getClipboardPayload(app, md);
		setEnabled(canPaste(payload));
	}
	
	
	
	/**
	 * Prepares handlers for pasting.  This also is where paste modal dialogs are done 
	 */
	public static Map<IDomainObject, Pair<PasteHandler, PasteHints>> preparePasteHandlers(
			MerlinData md, Window dlgParent, PasteHandler[] handlers, Map<IDomainObject, String> pasteObjMap, Collection<Warning> warnings
	) {
		// ORed over all entries, so a single handler asking is enough to trigger the one prompt.
		boolean shouldPromptForTransform = false;

		Map<IDomainObject, Pair<PasteHandler, PasteHints>> handlerMap = new HashMap<>();
		
		for (Map.Entry<IDomainObject,String> mapEntry : pasteObjMap.entrySet()) {
			IDomainObject obj  = mapEntry.getKey();
			String mdRootClassName = mapEntry.getValue();
						
			// Unsupported entries get a warning but no handler map entry, and processPasteObjs
			// later skips them.
			if (isUnsupported(obj, mdRootClassName)) {
				// Unsupported objects that are not INamed, or are null, are named by their string
				// value.
				String name = obj instanceof INamed
						? String.format("%s:%s", ((INamed) obj).getName(), obj.getClass().getSimpleName())
						: String.valueOf(obj);
				warnings.add(new Warning(name, Intl.intl("Object is ignored when generating model elements.")));
				System.err.printf("[WARN] [%s] unsupported object skipped: %s%n", Paste.class.getName(), obj);
			} else {
				Optional<PasteHandler> result = Optional.empty();
				
				for (PasteHandler ph : handlers) {
					if (ph.isHandlerFor(obj, mdRootClassName)) {
						result = Optional.of(ph);
						break;
					}
				}
				
				if (result.isPresent()) {
					PasteHandler ph = result.get();
					PasteHints hints = ph.getPasteHints(md, pasteObjMap, obj);
					shouldPromptForTransform |= hints.geomTransformShouldPrompt;
					handlerMap.put(obj, new Pair<PasteHandler,PasteHints>(ph, hints));
				} else {
					// Reached when the root name is supported but every handler's isHandlerFor
					// declined the object.
					String name = String.format("%s:%s", ((INamed) obj).getName(), obj.getClass().getSimpleName());
					warnings.add(new Warning(name, Intl.intl("Object is ignored when generating model elements.")));
					System.err.printf("[WARN] [%s] unsupported object skipped: %s%n", Paste.class.getName(), obj);
				}						
			}			
		}
		
		if (shouldPromptForTransform) {
			TransformInfo moveInfo = promptForTransformParameter(dlgParent, md);
			// The same TransformInfo goes to every entry's hints, including those whose handler
			// did not ask for the prompt.
			handlerMap.values().forEach(pair -> pair.v2.geomTransform = moveInfo);
		}
		return handlerMap;
	}
	
	
	public static void processPasteObjs(
			MerlinData md, MerlinApp app, Map<IDomainObject, Pair<PasteHandler, PasteHints>> handlerMap, 
			Map<IDomainObject, String> pasteObjMap, Collection<Warning> warnings
	) {	
		Collection<IDomainObject> objsToSelect = new HashSet<>();
		// Selection is captured before any insertion, so every entry picks its target from the
		// pre-paste selection.
		@SuppressWarnings("unchecked")
		Collection<Composite<ICompElement>> selectedComposites = (Collection) md.selection.getSelected(Composite.class);
		
		Collection<IMerlinObj> selectedLeaves = md.selection.getSelected(IMerlinObj.class);
		
		// Iterates the payload rather than handlerMap, so entries are applied in the payload map's
		// iteration order.
		for (Map.Entry<IDomainObject, String> pasteObjMapEntry : pasteObjMap.entrySet()) {
			Pair<PasteHandler, PasteHints> handlerPair = handlerMap.get(pasteObjMapEntry.getKey());
			if (handlerPair == null) {
				continue; // previously warned
			}
			PasteHandler handler = handlerPair.v1;
			PasteHints hints = handlerPair.v2;
			handler.pasteApply(md, app, pasteObjMap, pasteObjMapEntry, hints, objsToSelect, selectedComposites, selectedLeaves, warnings);
		}
		
		// Replaces the previous selection with exactly the objects the handlers added.
		md.selection.set(objsToSelect);		
	}	
	
	
	
	
	private static TransformInfo promptForTransformParameter(Window dlgParent, MerlinData md) {
		// Two steps: a yes/no confirm, then an offset panel; declining either returns the identity
		// transform.
		Callable<TransformInfo> uiFunc = () -> {
			int option = JOptionPane.showConfirmDialog(
					dlgParent, Intl.intl("Geometry intersection detected.\nOffset pasted geometry?"), Intl.intl("Paste Offset"), JOptionPane.YES_NO_OPTION
					);
			if (option != JOptionPane.YES_OPTION) {
				return TransformUtil.IDENTITY_INFO;
			}
			
			guiDialog dlg = new guiDialog(dlgParent, Intl.intl("Offset"),1);			
			LocationPanel panel;
			panel = new LocationPanel<>();
			dlg.getDialogPane().add(panel, BorderLayout.CENTER);
			
			if (dlg.doModal() == 1) {
				UnitPoint3D xformUpt3d = panel.getValue();
				// The panel value is converted to metres before the translation is built, e.g. 3
				// ft along x becomes a 0.9144 translation.
				Point3d xformMeters = xformUpt3d.getValue(SI.METER);
				ITransform xform = TransformUtil.translate(xformMeters.x,xformMeters.y,xformMeters.z);
				return xform.getInfo();
			}

			return TransformUtil.IDENTITY_INFO;
		};

		return md.ui(uiFunc);		
	}


}
