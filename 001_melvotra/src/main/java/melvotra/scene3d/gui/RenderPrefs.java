/*
 * Holds the typed keys for the rendering preferences and the static helpers that detect the video
 * adapter, probe a render surface for default settings, push stored settings to live scenes and
 * surfaces, show an Intel graphics warning, and build Swing controls for editing the settings. On
 * detection, the stored adapter name (and, on Intel, the driver build) is compared with the live
 * surface. On a mismatch the surface is probed and the result overwrites the stored prefs, along
 * with the new adapter name and build. PrefsUI edits the four user-facing keys and raises a
 * restart flag whenever the multisample count changes.
 */
package melvotra.scene3d.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import melvotra.Intl;
import melvotra.gui.GridBagHelper;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiUtil;
import melvotra.scene3d.nativebuffered.IRenderSurface;
import melvotra.scene3d.nativebuffered.ISceneRenderOptions;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.scene3d.nativebuffered.RenderComponent;
import melvotra.scene3d.nativebuffered.SurfaceProps;
import melvotra.util.DoubleVR;
import melvotra.util.IPropertySet;
import melvotra.util.IntVR;
import melvotra.util.TeciProps;
import melvotra.util.TypedProp;

/**
 * Static helpers and preference keys only; the only state lives in the TeciProps objects the
 * callers pass in.
 */
public class RenderPrefs {
	// System prefs
	public static final TypedProp<String> VIDEO_ADAPTER = new TypedProp<>("System.videoAdapter", "");
	/**
	 * The default of -1 is the same build value that detectVideoAdapter declines to print, so an
	 * unset entry matches a surface that reports -1.
	 */
	public static final TypedProp<Integer> ADAPTER_VERSION = new TypedProp<>("System.videoAdapter.version", -1);
	/**
	 * Cleared by loadDefaultPrefs when newly probed defaults differ from the stored ones, so the
	 * Intel warning can show again.
	 */
	public static final TypedProp<Boolean> INTEL_WARNING_SHOWN = new TypedProp<>("System.intelWarningShown", false);
	/**
	 * Written only for Intel adapters, from the probe's isSafe(), and picks which warning text
	 * showIntelWarning displays.
	 */
	public static final TypedProp<Boolean> INTEL_SAFE_MODE = new TypedProp<>("System.intelSafeMode", false);
	// Preferences
	public static final TypedProp<Boolean> PREF_USEVERTEXBUFFERS = new TypedProp<>("UseVertexBuffers", true); 
	public static final TypedProp<Boolean> PREF_SCENESHADERS = new TypedProp<>("UseSceneShaders", true); 
	/**
	 * The default of 16 is also the fallback when the probe reports NaN anisotropy.
	 */
	public static final TypedProp<Double> PREF_ANISOTROPIC_FILTERING = new TypedProp<>("AnisotropicFiltering", 16d); 
	/**
	 * Read only by getDefaultSurfaceProps, never by applyPrefs, so a new value takes effect only
	 * when a surface is created; the UI labels it as needing a restart.
	 */
	public static final TypedProp<Integer> PREF_MULTISAMPLES = new TypedProp<>("Multisamples", 4);
	
	/** Get default surface props from preferences */
	public static SurfaceProps getDefaultSurfaceProps(TeciProps prefs) {
		SurfaceProps sprops = new SurfaceProps(); 
		// Only the multisample count comes from prefs; every other SurfaceProps field keeps its
		// constructor value.
		sprops.multisamples = prefs.getInt(PREF_MULTISAMPLES);
		return sprops;
	}
	
	
	/** Apply rendering preferences to render surfaces and scenes */
	public static void applyPrefs(TeciProps prefs, 
			Stream<IRenderSurface> renderComponents,
			Stream<ModelScene> scenes,
			Stream<ISceneRenderOptions> renderOptions)
	{
		boolean useVertexBuffers = prefs.getBoolean(PREF_USEVERTEXBUFFERS); 
		// With vertex buffers off, each scene is forced to immediate rendering; when they are on,
		// the force is lifted.
		scenes.forEach(scene -> scene.forceImmediate(!useVertexBuffers));
		boolean sceneShaders = prefs.getBoolean(PREF_SCENESHADERS);
		double aniso = prefs.getDouble(PREF_ANISOTROPIC_FILTERING);
		// Every surface gets the same anisotropy and shader flag; each stream can be consumed only
		// once, so callers pass fresh streams.
		renderComponents.forEach(rc -> {
			rc.setProp(IRenderSurface.PROP_MAX_TEXTURE_ANISOTROPY, aniso); 
			rc.setMaterialShadersEnabled(sceneShaders, true);
		});
	}
	
	
	/**
	 * Returns true only when defaults were probed and written into prefs. Example: stored name "A"
	 * and the surface reports "A" on a non-Intel adapter, so it returns false with no probe. On
	 * Intel with stored build 100 and live build 101, the defaults are reloaded.
	 */
	public static boolean detectVideoAdapter(TeciProps prefs, boolean safeMode, IRenderSurface renderSurf,
			boolean forceRedetect, 
			BiConsumer<TeciProps, IRenderSurface.SurfPrefs> getAdditionalDefaultPrefs)
		{
			// Safe mode returns before the surface is queried, so nothing is probed and the stored
			// prefs stay as they are.
			if (safeMode) { return false; }
			
			String prevVideoAdapter = prefs.getString(VIDEO_ADAPTER);
			String renderId = renderSurf.getRenderID();
			System.out.println("Detected Video Adapter = " + renderId);
			int version = renderSurf.getOpenGLInfo().build;
			if (version != -1) {
				System.out.println("Video Adapter Version = " + version);
			}
			boolean doLoad = forceRedetect;
			if (!doLoad) {
				// Do not do a full reset if adapter has the same name,
				// unless on Intel and the adapter version has changed.
				if (!renderId.equals(prevVideoAdapter)) {
					doLoad = true;
				} else if (renderSurf.getAdapter() == IRenderSurface.Adapter.INTEL) {
					// If the build is -1 and nothing was stored, both sides are -1 and no reload
					// happens.
					if (version != prefs.getInt(ADAPTER_VERSION)) {
						doLoad = true;
					}
				}
			}
			if (doLoad) {
				loadDefaultPrefs(prefs, renderSurf, true, getAdditionalDefaultPrefs);
				return true;
			} else {
				return false;
			}
		}
		
		/** Reset preferences to defaults */
		private static void loadDefaultPrefs(TeciProps prefs, IRenderSurface d_renderComp,
				boolean resetWarnings,
				BiConsumer<TeciProps, IRenderSurface.SurfPrefs> getAdditionalDefaultPrefs
			)
		{
			TeciProps defPrefs = getDefaultPrefs(d_renderComp, getAdditionalDefaultPrefs);
			// The warning flag is reset only if it was requested and the current prefs differ from
			// the probed defaults by partialEquals.
			if (resetWarnings && !prefs.partialEquals(defPrefs)) {
				prefs.set(INTEL_WARNING_SHOWN, false);
			}
			// Keys absent from the defaults keep their stored values; keys present are
			// overwritten.
			prefs.putAll(defPrefs);
			int version = d_renderComp.getOpenGLInfo().build;
			// The build and adapter name are stored last so that the next detectVideoAdapter call
			// compares against this surface.
			prefs.set(ADAPTER_VERSION, version);
			prefs.set(VIDEO_ADAPTER, d_renderComp.getRenderID());
		}

		/** Determine the default render preferences for this component */
		public static TeciProps getDefaultPrefs(IRenderSurface d_renderComp,
				BiConsumer<TeciProps, IRenderSurface.SurfPrefs> getAdditionalDefaultPrefs
			)
		{
			String renderId = d_renderComp.getRenderID();
			System.out.print("Testing " + renderId + "...");
			IRenderSurface.SurfPrefs caps = d_renderComp.testRenderPrefs();
			TeciProps props = new TeciProps();
			// The callback runs first, so the four built-in keys set below override any of the
			// same keys it sets.
			getAdditionalDefaultPrefs.accept(props, caps);
			props.set(PREF_USEVERTEXBUFFERS, caps.vertexBuffers);
			props.set(PREF_SCENESHADERS, caps.shaders); 
			// A NaN anisotropy falls back to 16, and a multisample count of -1 falls back to 4;
			// e.g. caps of (NaN, 8) give 16 and 8.
			props.set(PREF_ANISOTROPIC_FILTERING, !Double.isNaN(caps.anisotropicFiltering) ? 
					caps.anisotropicFiltering : PREF_ANISOTROPIC_FILTERING.defVal);
			props.set(PREF_MULTISAMPLES, caps.multisamples != -1 ? 
					caps.multisamples : PREF_MULTISAMPLES.defVal);
			System.out.printf("done%n");
			
			// On other adapters this key is absent from the result, so putAll leaves any stored
			// safe-mode value unchanged.
			if (d_renderComp.getAdapter() == IRenderSurface.Adapter.INTEL) {
				props.set(INTEL_SAFE_MODE, caps.isSafe());
			}
			return props;
		}
		
		/** Returns preferences for maximum compatibility */
		public static TeciProps getCompatibilityPrefs() {
			// Vertex buffers are left out, so applying these keeps the current setting;
			// loadSafeModeProps adds false explicitly.
			TeciProps props = new TeciProps();
			props.set(PREF_SCENESHADERS, false); 
			props.set(PREF_ANISOTROPIC_FILTERING, 1d);
			props.set(PREF_MULTISAMPLES, 0);
			return props;
		}
		
		/** Returns preferences for maximum quality */
		public static TeciProps getPreferredPrefs() {
			// Sets all four keys to their declared defaults: shaders on, anisotropy 16, 4 samples
			// and vertex buffers on.
			TeciProps props = new TeciProps();
			props.set(PREF_SCENESHADERS, PREF_SCENESHADERS.defVal);
			props.set(PREF_ANISOTROPIC_FILTERING, PREF_ANISOTROPIC_FILTERING.defVal);
			props.set(PREF_MULTISAMPLES, PREF_MULTISAMPLES.defVal);
			props.set(PREF_USEVERTEXBUFFERS, PREF_USEVERTEXBUFFERS.defVal);
			return props;
		}

		/** Get preferences for safe mode and save to "props" */
		public static void loadSafeModeProps(TeciProps props) {
			TeciProps cprops = getCompatibilityPrefs();
			cprops.set(PREF_USEVERTEXBUFFERS, false); 
			// Each safe-mode setting is logged before it is merged into props.
			for (Map.Entry<Object, Object> prefs : cprops.entrySet()) {
				System.out.printf("Setting preference \"%s\"=%s%n", prefs.getKey(), prefs.getValue());
			}
			props.putAll(cprops);
		}
		
		/** Shows a warning dialog if RenderComponent is on Intel and the warning hasn't been shown. */
		public static void showIntelWarning(String appName, RenderComponent renderComp, TeciProps prefs) {
			// The adapter check waits for the surface's resource-init callback, and the dialog is
			// posted to the Swing event thread with invokeLater.
			renderComp.addResourceInitListener(rc -> {
				if (renderComp.getAdapter() == IRenderSurface.Adapter.INTEL &&
						!prefs.getBoolean(RenderPrefs.INTEL_WARNING_SHOWN)) 
				{
					EventQueue.invokeLater( () -> {
						// The remember callback stores the checkbox state in INTEL_WARNING_SHOWN,
						// so a checked box suppresses later warnings.
						showIntelWarning(renderComp, appName,
								() -> renderComp.getOpenGLInfo(), 
								(remember) -> prefs.set(RenderPrefs.INTEL_WARNING_SHOWN, remember),
								prefs.getBoolean(RenderPrefs.INTEL_SAFE_MODE));
					});
				}
			});
		}
		
		/** Show a modal Intel warning dialog owned by the window of "parent" */ 
		public static void showIntelWarning(
				Component parent, 
				String appName, 
				Supplier<IRenderSurface.OpenGLInfo> getRenderInfo,
				Consumer<Boolean> setRememberPref,
				boolean isSafePrefs)
		{
			String msg;
			IRenderSurface.OpenGLInfo caps = getRenderInfo.get();
			// Safe prefs select the outdated-driver text, which cites the vendor version and
			// renderer; otherwise the general text directs the user to Max Compatibility.
			if (isSafePrefs) {
				msg = Intl.intl("%1$s has detected an outdated Intel graphics driver (%2$s)\n"
					+"and has disabled some graphics features. To improve performance and\n"
					+"visualization quality, please update to the latest drivers for your\n"
					+"GPU: %3$s");
					msg = String.format(msg, appName, caps.glslVersion.vendorVer, caps.renderer);
			} else {
				msg = Intl.intl("%1$s has detected Intel graphics. In some cases, out-of-date drivers for this adapter\n"
					+"(%2$s) have been associated with rendering errors, including\n"
					+"blank and corrupted visualization.\n\n"
					+"If you experience display issues, go to the <b>File</b> menu and select <b>Preferences</b>.\n"
					+"On the <b>Rendering</b> tab, choose <b>Max Compatibility</b>.");
				msg = String.format(msg, appName, caps.renderer);
			}
			// Wrapping in html lets the <b> tags render, and each newline becomes a <br> break.
			msg = "<html>" + msg.replace("\n", "<br>");
			
			guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(parent), Intl.intl("Intel Graphics Detected"), 1);
			guiCheckBox remember = new guiCheckBox(Intl.intl("Do not show this warning again."));
			// The box starts checked, so closing the dialog untouched stops the warning from
			// showing again.
			remember.setSelected(true);
			GridBagHelper gb = new GridBagHelper(dlg.getDialogPane()); 
			gb.addRow(msg, 1, 1.0);
			gb.addRow(remember);
			gb.finalizeRows();
			// doModal blocks until the dialog closes, so the remember choice is read only after
			// the user is done.
			dlg.doModal();
			
			setRememberPref.accept(remember.isSelected());
		}
		
		/** The buttons without "Default": Max Quality and Max Compatibility */
		public static guiPanel getRenderPrefsBtns(
				Supplier<IPropertySet> getRenderPref,
				Supplier<IPropertySet> getRenderComp,
				Consumer<IPropertySet> loadPrefs
			)
		{
			// Passing null for the default supplier yields a panel with only Max Quality and Max
			// Compatibility.
			return getRenderPrefsBtns(null, getRenderPref, getRenderComp, loadPrefs);
		}
		
		public static guiPanel getRenderPrefsBtns(
				Supplier<IPropertySet> getRenderDef,
				Supplier<IPropertySet> getRenderPref,
				Supplier<IPropertySet> getRenderComp,
				Consumer<IPropertySet> loadPrefs
			)
		{
			JButton prefBtn = new JButton(Intl.intl("Max Quality"));
			prefBtn.setToolTipText(Intl.intl("Loads rendering preferences for maximum quality rendering."));
			JButton defBtn = new JButton(Intl.intl("Default"));
			defBtn.setToolTipText(Intl.intl("Loads the default preferences for your graphics card and driver."));
			JButton compBtn = new JButton(Intl.intl("Max Compatibility"));
			compBtn.setToolTipText(Intl.intl("Loads rendering preferences for maximum compatibility with older graphics cards and drivers."));
			
			// Each listener calls its supplier on every click, so the values are built when the
			// button is pressed rather than when the panel is built.
			Function<Supplier<IPropertySet>,ActionListener> toActionListener = getPrefs -> e -> {
				IPropertySet props = getPrefs.get();
				loadPrefs.accept(props);
			};
			prefBtn.addActionListener(toActionListener.apply(getRenderPref));
			compBtn.addActionListener(toActionListener.apply(getRenderComp)); 
			
			final guiPanel pnl = new guiPanel();
			GridBagHelper gb = new GridBagHelper(pnl);
			// Without a default supplier the Default button is created but never wired or added.
			if (getRenderDef == null) {
				gb.addRow(prefBtn, compBtn);
				return pnl;
			}
			defBtn.addActionListener(toActionListener.apply(getRenderDef));
			gb.addRow(prefBtn, defBtn, compBtn);
			return pnl;
		}
		
		/** Reusable Rendering Prefs Panel */
		public static class PrefsUI {
			private final String d_appName;
			private final guiCheckBox d_useVertexBuffers;
			private final guiComboBox<Boolean> d_sceneGeomRender;
			private final ValueField<Double> d_anisotropicFiltering;
			private final ValueField<Integer> d_multisamples; 
			/**
			 * Set by any multisample value change; cleared by saveData or by loadData with
			 * clearRestart.
			 */
			private boolean d_needsRestart = false;
			
			public PrefsUI(String appName) {
				d_appName = appName;
				d_useVertexBuffers = new guiCheckBox(Intl.intl("Hardware accelerated vertex buffers"));
				d_useVertexBuffers.setToolTipText(Intl.intl("Allows geometry data to be "
					+"stored on the GPU. Enabling can greatly improve performance in the "
					+"3D and 2D Views"));
				// true maps to hardware shaders and false to the compatibility renderer, matching
				// the boolean PREF_SCENESHADERS.
				d_sceneGeomRender = guiUtil.newCombo(
					true, Intl.intl("Use Hardware Shaders"), 
					false, Intl.intl("Use Compatibility Renderer")
				);
				// Lower bounds of 1.0 for anisotropy and 0 for multisamples match the values in
				// getCompatibilityPrefs.
				d_anisotropicFiltering = ValueFields.doubleFld(DoubleVR.above(1.0, true)); 
				d_multisamples = ValueFields.intFld(IntVR.above(0, true));
				d_multisamples.addValueListener(ValueField.VAL_CHANGE, (e) -> d_needsRestart = true);
			}
			
			public void addTo(GridBagHelper gb) {
				guiLabel sceneGeomLbl = new guiLabel(Intl.intl("Scene Geometry:"));
				sceneGeomLbl.setToolTipText("<html>"+Intl.intl(
					"Determines how scene geometry is rendered.<br>"
					+"<b>Use Hardware Shaders</b>: Improves shading quality and may improve "
					+"rendering performance with some GPUs.<br>"
					+"<b>Use Compatibility Renderer</b>: For use on older GPUs."));
				guiLabel anisoLbl = new guiLabel(Intl.intl("Anisotropic Filtering:"));
				anisoLbl.setToolTipText(Intl.intl("Controls the quality of textures "
					+"when viewed at a large angle to the camera."));
				guiLabel msLbl = new guiLabel(Intl.intl("Multisamples (requires restart):"));
				msLbl.setToolTipText(Intl.intl("Controls the anti-aliasing quality. Set to 0 to disable for improved performance."));
				// The numeric fields take the combo's preferred width so that the right-hand
				// column lines up.
				Consumer<Component> matchWidth = c -> c.setPreferredSize(
						new Dimension(d_sceneGeomRender.getPreferredSize().width, 
								c.getPreferredSize().height)
				);
				matchWidth.accept(d_multisamples);
				matchWidth.accept(d_anisotropicFiltering);
				
				gb.addRow(d_useVertexBuffers, 0);
				gb.addRow(sceneGeomLbl, d_sceneGeomRender);
				gb.addRow(msLbl, d_multisamples);
				gb.addRow(anisoLbl, d_anisotropicFiltering);
			}
			
			/**
			 * onlyIfDefined goes to each loadPref call, and clearRestart is applied after all four
			 * loads, so a change fired while loading can be discarded.
			 */
			public void loadData(IPropertySet props, boolean onlyIfDefined, boolean clearRestart) {
				guiUtil.loadPref(props, onlyIfDefined, d_useVertexBuffers, PREF_USEVERTEXBUFFERS);
				guiUtil.loadPref(props, onlyIfDefined, d_sceneGeomRender, PREF_SCENESHADERS);
				guiUtil.loadPref(props, onlyIfDefined, d_anisotropicFiltering, PREF_ANISOTROPIC_FILTERING);
				guiUtil.loadPref(props, onlyIfDefined, d_multisamples, PREF_MULTISAMPLES);
				if (clearRestart) { d_needsRestart = false; } 
			}

			public void saveData(IPropertySet props) {
				props.set(PREF_USEVERTEXBUFFERS, d_useVertexBuffers.isSelected());
				props.set(PREF_SCENESHADERS, d_sceneGeomRender.getSelectedItem());
				props.set(PREF_ANISOTROPIC_FILTERING, d_anisotropicFiltering.getValue());
				props.set(PREF_MULTISAMPLES, d_multisamples.getValue());
				// Saving clears the restart flag, so validateData must run before saveData for the
				// restart notice to appear.
				d_needsRestart = false; 
			}
			
			/**
			 * Always returns true; the flag only decides whether an informational restart notice
			 * is shown.
			 */
			public boolean validateData(boolean showWarn, boolean allowMod) {
				if (d_needsRestart && showWarn) {
					Window parent = SwingUtilities.getWindowAncestor(d_anisotropicFiltering);
					JOptionPane.showMessageDialog(parent, 
						String.format(Intl.intl(
						"%s must be restarted for the changes to take place."), d_appName),
						Intl.intl("Restart Required"), JOptionPane.INFORMATION_MESSAGE);
				}
				return true;
			}
		}
}
