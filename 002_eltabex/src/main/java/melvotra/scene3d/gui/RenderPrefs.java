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
import melvotra.util.BitOptions;
import melvotra.util.DoubleVR;
import melvotra.util.IPropertySet;
import melvotra.util.IntVR;
import melvotra.util.TeciProps;
import melvotra.util.TypedProp;

/**
 * Provides methods for working with render preferences and rendering
 * hardware capabilities. This class handles various rendering capabilities,
 * available resources and user-defined preferences in these regards.
 */
public class RenderPrefs
{
	public static final TypedProp<String> VIDEO_ADAPTER = new TypedProp<>("System.videoAdapter", "");
	public static final TypedProp<Integer> ADAPTER_VERSION = new TypedProp<>("System.videoAdapter.version", -1);
	public static final TypedProp<Boolean> INTEL_WARNING_SHOWN = new TypedProp<>("System.intelWarningShown", false);
	
	public static final TypedProp<Boolean> PREF_USEVERTEXBUFFERS = new TypedProp<>("UseVertexBuffers", true);
	public static final TypedProp<Boolean> PREF_SCENESHADERS = new TypedProp<>("UseSceneShaders", true);
	public static final TypedProp<Double> PREF_ANISOTROPIC_FILTERING = new TypedProp<>("AnisotropicFiltering", 16.0);
	public static final TypedProp<Integer> PREF_MULTISAMPLES = new TypedProp<>("Multisamples", 4);
	
	/**
	 * Creates a default {@link SurfaceProps} object, using values
	 * stored in user preferences
	 * @param prefs user preferences to load values from
	 * @return a default SurfaceProps object with values from
	 * <code>prefs</code> if available. Currently only 
	 * {@link SurfaceProps#multisamples} is considered.
	 */
	public static SurfaceProps getDefaultSurfaceProps(TeciProps prefs)
	{
		SurfaceProps sprops = new SurfaceProps();
		sprops.multisamples = prefs.getInt(RenderPrefs.PREF_MULTISAMPLES);
		return sprops;
	}
	
	/**
	 * Applies user preferences related to rendering performance
	 * parameters.
	 * @param prefs user preferences to load values from
	 * @param renderComponents surfaces to apply these prefs to
	 * @param scenes scenes to apply these prefs to
	 * @param renderOptions render options (currently not used)
	 */
	public static void applyPrefs(TeciProps prefs, Stream<IRenderSurface> renderComponents,
		Stream<ModelScene> scenes, Stream<ISceneRenderOptions> renderOptions)
	{
		// Each stream is consumed once here; streams passed in cannot be reused by the caller
		// afterwards.
		boolean useVertexBuffers = prefs.getBoolean(RenderPrefs.PREF_USEVERTEXBUFFERS);
		// forceImmediate takes the inverse of the preference: with vertex buffers off, scenes are
		// forced into immediate rendering.
		scenes.forEach(scene -> scene.forceImmediate(!useVertexBuffers));
		boolean sceneShaders = prefs.getBoolean(RenderPrefs.PREF_SCENESHADERS);
		double aniso = prefs.getDouble(RenderPrefs.PREF_ANISOTROPIC_FILTERING);
		renderComponents.forEach(rc -> {
			rc.setProp(IRenderSurface.PROP_MAX_TEXTURE_ANISOTROPY, aniso);
			rc.setMaterialShadersEnabled(sceneShaders, true);
		});
	}
	
	/**
	 * Detects the active video adapter, assigns default
	 * preferences, and Returns true if preferences changed.
	 * @param prefs the application preferences. Modifications are
	 * made in place
	 * @param safeMode if true, nothing is detected and false is returned
	 * @param renderSurf the active render surface
	 * @param forceRedetect if true, forces a redetection of the
	 * video adapter and assignment of default preferences
	 * @param getAdditionalDefaultPrefs function to assign additional
	 * application default preferences. These must be set before the
	 * function returns.
	 * @return True if <code>prefs</code> were modified.
	 */
	public static boolean detectVideoAdapter(TeciProps prefs, boolean safeMode,
		IRenderSurface renderSurf, boolean forceRedetect,
		BiConsumer<TeciProps, BitOptions> getAdditionalDefaultPrefs)
	{
		if (safeMode)
			return false;
		String prevVideoAdapter = prefs.getString(RenderPrefs.VIDEO_ADAPTER);
		String renderId = renderSurf.getRenderID();
		System.out.println("Detected Video Adapter = " + renderId);
		
		// A build of -1 is not logged, but it is still compared with and stored as
		// ADAPTER_VERSION.
		int version = renderSurf.getOpenGLInfo().build;
		if (version != -1)
			System.out.println("Video Adapter Version = " + version);
		// Redetection also happens for Intel adapters whose build differs from the stored one, so
		// a driver update with the same renderer ID still reloads the defaults.
		if (forceRedetect || !renderId.equals(prevVideoAdapter) ||
			(renderSurf.getAdapter() == IRenderSurface.Adapter.INTEL &&
			version != prefs.getInt(RenderPrefs.ADAPTER_VERSION)))
		{
			loadDefaultPrefs(prefs, renderSurf, true, getAdditionalDefaultPrefs);
			return true;
		}
		return false;
	}

	/**
	 * loadDefaultPrefs loads default preferences into prefs
	 * @param prefs application preferences to receive the defaults
	 * @param d_renderComp the active render surface
	 * @param resetWarnings if true, the Intel warning flag is reset
	 * when the defaults differ from <code>prefs</code>
	 * @param getAdditionalDefaultPrefs function to assign additional
	 * application default preferences. These must be set before the
	 * function returns.
	 */
	private static void loadDefaultPrefs(TeciProps prefs, IRenderSurface d_renderComp, boolean resetWarnings,
		BiConsumer<TeciProps, BitOptions> getAdditionalDefaultPrefs)
	{
		TeciProps defPrefs = getDefaultPrefs(d_renderComp, getAdditionalDefaultPrefs);
		// The warning flag is cleared only when the new defaults differ from the current prefs, so
		// the Intel warning can show again after a change of settings.
		if (resetWarnings && !prefs.partialEquals(defPrefs))
			prefs.set(INTEL_WARNING_SHOWN, false);
		// The adapter version and ID are stored after the defaults are copied in, so the next
		// detectVideoAdapter call compares against the surface just tested.
		prefs.putAll(defPrefs);		
		int version = d_renderComp.getOpenGLInfo().build;
		prefs.set(ADAPTER_VERSION, version);
		prefs.set(VIDEO_ADAPTER, d_renderComp.getRenderID());
	}
	
	/**
	 * Returns default preferences for the given render surface
	 * @param d_renderComp rendering surface to get defaults for
	 * @param getAdditionalDefaultPrefs function to assign additional
	 * application default preferences. These must be set before the
	 * function returns.
	 * @return a TeciProps object with loaded defaults
	 */
	public static TeciProps getDefaultPrefs(IRenderSurface d_renderComp,
		BiConsumer<TeciProps, BitOptions> getAdditionalDefaultPrefs)
	{
		String renderId = d_renderComp.getRenderID();
		System.out.print("Testing " + renderId + "...");
		// Requests the capability tests selected by mask 31; the returned bit field is tested
		// below, where flag 4 decides vertex buffers and flag 8 decides scene shaders.
		int caps = d_renderComp.testRenderCapabilities(31);
		TeciProps props = new TeciProps();
		
		// The additional defaults are set before the rendering keys, so any of those four keys the
		// callback sets are overwritten by the values below.
		getAdditionalDefaultPrefs.accept(props, new BitOptions(caps));

		props.set(PREF_USEVERTEXBUFFERS, testCap(caps, 4));
		props.set(PREF_SCENESHADERS, testCap(caps, 8));
		// Anisotropic filtering and multisamples always take the property defaults, 16.0 and 4,
		// whatever the capability bits say.
		props.set(PREF_ANISOTROPIC_FILTERING, PREF_ANISOTROPIC_FILTERING.defVal);
		props.set(PREF_MULTISAMPLES, PREF_MULTISAMPLES.defVal);
		System.out.printf("done (caps = %d)%n", caps);
		return props;
	}
	
	/**
	 * Helper function to check if a capability flag is set
	 * @param caps capabilities bit field
	 * @param flag capability test
	 * @return true if <code>flag</code> is set in <code>caps</code>
	 */
	private static boolean testCap(int caps, int flag)
	{ return (caps & flag) == flag; }
	
	/**
	 * Returns compatibility preferences
	 * @return compatibility preferences
	 */
	public static TeciProps getCompatibilityPrefs()
	{
		TeciProps props = new TeciProps();
		props.set(PREF_SCENESHADERS, false);
		// An anisotropy of 1.0 and 0 multisamples are the lower bounds the PrefsUI fields accept.
		props.set(PREF_ANISOTROPIC_FILTERING, 1.0);
		props.set(PREF_MULTISAMPLES, 0);
		return props;
	}
	
	/**
	 * Loads the compatibility preferences, with vertex buffers
	 * disabled, into <code>props</code> and logs each setting.
	 */
	public static void loadSafeModeProps(TeciProps props)
	{
		TeciProps cprops = getCompatibilityPrefs();
		// Safe mode adds vertex buffers off to the compatibility prefs, which leave that key
		// unset.
		cprops.set(PREF_USEVERTEXBUFFERS, false);
		
		for (Map.Entry<Object, Object> prefs: cprops.entrySet())
		{
			System.out.printf("Setting preference \"%s\"=%s%n",
				prefs.getKey(), prefs.getValue());
		}
		props.putAll(cprops);
	}
	
	/**
	 * Registers a listener that shows the Intel warning dialog once
	 * rendering resources are initialized on Intel graphics hardware,
	 * unless the warning was already dismissed.
	 * @param appName Name of application appearing in dlg messages
	 * @param renderComp Render component currently in use
	 * @param prefs application user prefs
	 */
	public static void showIntelWarning(String appName, RenderComponent renderComp, TeciProps prefs)
	{
		// The adapter and the warning flag are checked when resources are initialized, not when
		// the listener is registered.
		renderComp.addResourceInitListener(rc -> {
			if (renderComp.getAdapter() == IRenderSurface.Adapter.INTEL && !prefs.getBoolean(RenderPrefs.INTEL_WARNING_SHOWN))
			{
				// The dialog is queued on the event thread because the resource init listener may
				// run outside it.
				EventQueue.invokeLater(() -> showIntelWarning(renderComp, appName,
					() -> renderComp.getOpenGLInfo(), remember -> prefs.set(RenderPrefs.INTEL_WARNING_SHOWN, remember)));
			}
		});
	}
	
	/** Show Intel specific rendering warning */
	public static void showIntelWarning(Component parent, String appName,
		Supplier<IRenderSurface.OpenGLInfo> getRenderInfo, Consumer<Boolean> setRememberPref)
	{
		IRenderSurface.OpenGLInfo caps = getRenderInfo.get();
		String msg = String.format(Intl.intl(
			"%1$s has detected Intel graphics. In some cases, out-of-date drivers for this adapter\n" +
			"(%2$s) have been associated with rendering errors, including\n" +
			"blank and corrupted visualization.\n\n" + 
			"If you experience display issues, go to the <b>File</b> menu and select <b>Preferences</b>.\n" +
			"On the <b>Rendering</b> tab, choose <b>Max Compatibility</b>."),
			appName, caps.renderer);
		// The translated message uses newlines; converting them to <br> inside an html wrapper
		// lets the bold tags in the text render.
		msg = "<html>" + msg.replace("\n", "<br>");
		guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(parent),
			Intl.intl("Intel Graphics Detected"), JOptionPane.YES_NO_OPTION);
		guiCheckBox remember = new guiCheckBox(Intl.intl("Do not show this warning again."));
		// Selected by default, so dismissing the dialog without changes suppresses future
		// warnings.
		remember.setSelected(true);
		GridBagHelper gb = new GridBagHelper(dlg.getDialogPane());
		gb.addRow(msg, 1, 1.0);
		gb.addRow(remember);
		gb.finalizeRows();
		dlg.doModal();
		setRememberPref.accept(remember.isSelected());
	}
	
	/**
	 * Creates a button panel which will call <code>loadPrefs</code>
	 * with either compatibility preferences or maximum quality preferences
	 * depending on which button was clicked
	 * @param getRenderPref supplier for maximum quality preferences
	 * @param getRenderComp supplier for compatibility preferences
	 * @param loadPrefs action to load preferences
	 */
	public static guiPanel getRenderPrefsBtns(Supplier<IPropertySet> getRenderPref,
		Supplier<IPropertySet> getRenderComp, Consumer<IPropertySet> loadPrefs)
	{
		JButton prefBtn = new JButton(Intl.intl("Max Quality"));
		prefBtn.setToolTipText(Intl.intl("Loads rendering preferences for maximum quality rendering."));
		JButton compBtn = new JButton(Intl.intl("Max Compatibility"));
		compBtn.setToolTipText(Intl.intl("Loads rendering preferences for maximum compatibility with older graphics cards and drivers."));
		
		// Each button gets its own listener, and the supplier is called on every click so the
		// prefs are built fresh each time.
		Function<Supplier<IPropertySet>, ActionListener> toActionListener =
			getPrefs -> e -> {
				IPropertySet props = getPrefs.get();
				loadPrefs.accept(props);
			};
		
		prefBtn.addActionListener(toActionListener.apply(getRenderPref));
		compBtn.addActionListener(toActionListener.apply(getRenderComp));
		guiPanel pnl = new guiPanel();
		GridBagHelper gb = new GridBagHelper(pnl);
		gb.addRow(prefBtn, compBtn);
		return pnl;
	}
	
	/**
	 * Provides user interface elements for modifying and
	 * setting application rendering preferences (e.g.
	 * vertex buffer usage and multisamples)
	 */
	public static class PrefsUI
	{
		private final String d_appName;
		private final guiCheckBox d_useVertexBuffers;
		private final guiComboBox<Boolean> d_sceneGeomRender;
		private final ValueField<Double> d_anisotropicFiltering;
		private final ValueField<Integer> d_multisamples;
		private boolean d_needsRestart = false;
		
		public PrefsUI(String appName)
		{
			d_appName = appName;
			d_useVertexBuffers = new guiCheckBox(Intl.intl("Hardware accelerated vertex buffers"));
			d_useVertexBuffers.setToolTipText(Intl.intl("Allows geometry data " +
				"to be stored on the GPU. Enabling can greatly improve performance " +
				"in the 3D and 2D Views"));
			d_sceneGeomRender = guiUtil.newCombo(true, Intl.intl("Use Hardware Shaders"),
				false, Intl.intl("Use Compatibility Renderer"));
			
			d_anisotropicFiltering = ValueFields.doubleFld(DoubleVR.above(1.0, true));
			d_multisamples = ValueFields.intFld(IntVR.above(0, true));
			// Only a multisample change marks a restart as needed; the other settings are applied
			// without one.
			d_multisamples.addValueListener(ValueField.VAL_CHANGE, e -> d_needsRestart = true);
		}
		
		public void addTo(GridBagHelper gb)
		{
			guiLabel sceneGeomLbl = new guiLabel(Intl.intl("Scene Geometry:"));
			sceneGeomLbl.setToolTipText("<html>" + Intl.intl("Determines how scene geometry is rendered." +
				"<br><b>Use Hardware Shaders</b>: Improves shading quality and may improve rendering performance with some GPUs." +
				"<br><b>Use Compatibility Renderer</b>: For use on older GPUs."));
			guiLabel anisoLbl = new guiLabel(Intl.intl("Anisotropic Filtering:"));
			anisoLbl.setToolTipText(Intl.intl("Controls the quality of textures when viewed at a large angle to the camera."));
			guiLabel msLbl = new guiLabel(Intl.intl("Multisamples (requires restart):"));
			msLbl.setToolTipText(Intl.intl("Controls the anti-aliasing quality. Set to 0 " +
				"to disable for improved performance."));
				
			// Gives the numeric fields the combo box's preferred width while keeping their own
			// heights, so the input column lines up.
			Consumer<Component> matchWidth = c-> c.setPreferredSize(
				new Dimension(d_sceneGeomRender.getPreferredSize().width, c.getPreferredSize().height));
			matchWidth.accept(d_multisamples);
			matchWidth.accept(d_anisotropicFiltering);
			gb.addRow(d_useVertexBuffers, 0);
			gb.addRow(sceneGeomLbl, d_sceneGeomRender);
			gb.addRow(msLbl, d_multisamples);
			gb.addRow(anisoLbl, d_anisotropicFiltering);
		}
		
		public void loadData(IPropertySet props, boolean onlyIfDefined, boolean clearRestart)
		{
			guiUtil.loadPref(props, onlyIfDefined, d_useVertexBuffers, PREF_USEVERTEXBUFFERS);
			guiUtil.loadPref(props, onlyIfDefined, d_sceneGeomRender, PREF_SCENESHADERS);
			guiUtil.loadPref(props, onlyIfDefined, d_anisotropicFiltering, PREF_ANISOTROPIC_FILTERING);
			guiUtil.loadPref(props, onlyIfDefined, d_multisamples, PREF_MULTISAMPLES);
			// A load with clearRestart false keeps a pending restart flag, so a loaded multisample
			// change still triggers the warning.
			if (clearRestart)
				d_needsRestart = false;
		}
		
		public void saveData(IPropertySet props)
		{
			props.set(PREF_USEVERTEXBUFFERS, d_useVertexBuffers.isSelected());
			props.set(PREF_SCENESHADERS, d_sceneGeomRender.getSelectedItem());
			props.set(PREF_ANISOTROPIC_FILTERING, d_anisotropicFiltering.getValue());
			props.set(PREF_MULTISAMPLES, d_multisamples.getValue());
			// Saving clears the flag, so validateData called after saveData shows no restart
			// message.
			d_needsRestart = false;
		}
		
		public boolean validateData(boolean showWarn, boolean allowMod)
		{
			if (d_needsRestart && showWarn)
			{
				// The restart message is parented to the window holding the fields.
				Window parent = SwingUtilities.getWindowAncestor(d_anisotropicFiltering);
				JOptionPane.showMessageDialog(parent,
					String.format(Intl.intl("%s must be restarted for the changes to take place."), d_appName),
					Intl.intl("Restart Required"), JOptionPane.INFORMATION_MESSAGE);
			}
			// Always returns true; the restart notice is information only and never blocks
			// validation.
			return true;
		}
	}
}
