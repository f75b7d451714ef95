package merlin.gui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.JTextComponent;
import javax.swing.text.View;
import javax.swing.text.html.HTMLDocument;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.SimError;
import merlin.data.material.Material;
import merlin.treeview.TVEntryPoint;
import merlin.treeview.Util;
import merlin.unitsystem.UnitSystem;

import org.jscience.physics.units.Unit;

import melvotra.gui.DecoratedIcon;
import melvotra.gui.SelectableAction;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiFileChooser;
import melvotra.gui.guiRadioButton;
import melvotra.io.ExampleFileFilter;
import melvotra.units.UnitDouble;
import melvotra.util.Global;
import melvotra.util.Pair;
import melvotra.util.TypedProp;
import melvotra.util.theUtil;

/**
 * Merlin-specific GUI utilities, extending the general ones in melvotra.gui.guiUtil.
 */
public class guiUtil extends melvotra.gui.guiUtil {

	public static final int ICON_HEIGHT = 16;

	public static guiFileChooser getChooser(TypedProp<String> lastDirPref, Optional<String> defaultFileName, String... filters) {
		// convenience method for default case
		return getChooser(lastDirPref, defaultFileName, true, filters);
	}

	/**
	 * Returns a file chooser initialized to the directory stored in the preference
	 * {@code lastDirPref}, as long as that preference exists.
	 *
	 * @param filters an array of filter identifiers, where each element at an even index is a file
	 *    extension and the element following it is a human-readable description of that
	 *    extension. For example,
	 *    <pre>
	 *      new String[] {"mfm", Intl.intl("Material File Format"), "mplz", Intl.intl("Merlin Project")}
	 *    </pre>
	 */
	public static guiFileChooser getChooser(TypedProp<String> lastDirPref, Optional<String> defaultFileName, boolean open, String... filters) {
		// Filters come as (extension, description) pairs, so an odd count would leave the last
		// extension without a description and filters[i+1] would go out of bounds.
		assert(filters.length % 2 == 0);

		List<FileFilter> fileFilters = new ArrayList<>();
		// The combined "All Supported Types" filter is added only for open dialogs with at least
		// two extensions. With a single pair it would duplicate that filter, and a save dialog
		// needs one concrete type to save as.
		if (open && filters.length > 2) {
			// One slot per pair. For example, four entries ("mfm", desc, "mplz", desc) give
			// extensions {"mfm", "mplz"}.
			String[] extensions = new String[filters.length / 2];
			for (int i = 0; i < filters.length; i+=2) {
				extensions[i/2] = filters[i];
			}
			ExampleFileFilter allTypesFilter = new ExampleFileFilter(extensions,
				Intl.intl("All Supported Types"));
			fileFilters.add(allTypesFilter);
		}

		for (int i = 0; i < filters.length; i+=2) {
			ExampleFileFilter filter = new ExampleFileFilter(filters[i], filters[i+1]);
			fileFilters.add(filter);
		}

		// The list is turned into a FileFilter array so that the varargs FileFilter overload is
		// chosen. That call adds the filters in list order, so the combined filter, when present,
		// becomes the initial selection.
		return getChooser(lastDirPref, defaultFileName, (FileFilter[]) theUtil.toArray(fileFilters, FileFilter.class));
	}

	public static guiFileChooser getChooser(TypedProp<String> lastDirPref, Optional<String> defaultFileName, FileFilter... filters) {
		// The chooser comes from the application rather than being created here, so filters added
		// to it persist on that object. Callers pass their full set each time.
		guiFileChooser chooser = MerlinApp.getApp().getFileChooser();

		for (FileFilter filter : filters) {
			chooser.addChoosableFileFilter(filter);
		}
		// The accept-all filter stays available next to the specific filters.
		chooser.setAcceptAllFileFilterUsed(true);
		// The first filter is preselected. With no filters, null is passed.
		chooser.setFileFilter(filters.length > 0 ? filters[0] : null);

		String oldDir = MerlinPrefs.get(lastDirPref);
		// With no stored directory, the default file name is also ignored, not just the directory.
		if (oldDir != null) {
			File dir = new File(oldDir);
			// A stored directory that no longer exists is skipped, so the chooser stays where it
			// was.
			if(dir.exists()) chooser.setCurrentDirectory(dir);
			if (defaultFileName.isPresent()) chooser.setSelectedFile(new File(defaultFileName.get()));
		}

		return chooser;
	}

	public static File getOpenFile(Component parent, MerlinData md, TypedProp<String> lastDirPref, String... filters) {
		return getOpenFile(parent, md, Optional.empty(), lastDirPref, filters);
	}

	public static File getOpenFile(MerlinApp app, MerlinData md, TypedProp<String> lastDirPref, String... filters) {
		return getOpenFile(app.getActiveFrame(), md, lastDirPref, filters);
	}

	public static File getOpenFile(Component parent, MerlinData md, Optional<String> defFilename,
			TypedProp<String> lastDirPref, String... filters) {
		// The dialog is shown through md.ui, which runs the supplied code and returns its result.
		// The file-chooser overloads without a MerlinData assert that they run on the event
		// dispatch thread.
		return md.ui(() -> getOpenFile(parent, defFilename, lastDirPref, filters));
	}

	public static File getOpenFile(MerlinApp app, MerlinData md, Optional<String> defFilename,
			TypedProp<String> lastDirPref, String... filters) {
		return getOpenFile(app.getActiveFrame(), md, defFilename, lastDirPref, filters);
	}

	/**
	 * Wrapper for <code>getChooser(lastDirPref, filters)</code>.
	 *
	 * @param parent UI parent for dialog, or <code>null</code> for a default dialog.
	 * @return the selected file, or <code>null</code> if canceled.
	 */
	public static File getOpenFile(Component parent, TypedProp<String> lastDirPref, String... filters) {
		return getOpenFile(parent, Optional.empty(), lastDirPref, filters);
	}

	public static File getOpenFile(Component parent, Optional<String> defFilename,
			TypedProp<String> lastDirPref, String... filters) {
		// This overload shows a modal dialog directly, so callers off the event dispatch thread
		// must go through the MerlinData overloads.
		assert EventQueue.isDispatchThread();
		guiFileChooser chooser = getChooser(lastDirPref, defFilename, filters);
		if(chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) return null;

		// Only an approved selection updates the directory preference. The parent directory is
		// stored so that the next dialog opens beside this file.
		MerlinPrefs.set(lastDirPref, chooser.getSelectedFile().getParentFile().getAbsolutePath());
		return chooser.getSelectedFile();
	}

	/**
	 * Opens the GUI file chooser appropriate for save-file dialogs.
	 *
	 * @param lastDirPref stores the path to the most recently opened file as a preference.
	 * @param defaultFileName name to use for the file, or null for default.
	 * @param filters passed in as (extension, description) pairs.
	 * @return the file selected, or null if the user cancelled dialog for any reason.
	 */
	public static File getSaveFile(MerlinApp app, MerlinData md, TypedProp<String> lastDirPref,
			String defaultFileName, String... filters) {
		// The lambda's return value, the selected file or null, is passed back out through md.ui.
		return md.ui(() -> {
			guiFileChooser chooser = getChooser(lastDirPref, Optional.ofNullable(defaultFileName), false, filters);
			if(chooser.showSaveDialog(app.getActiveFrame()) != JFileChooser.APPROVE_OPTION) return null;

			MerlinPrefs.set(lastDirPref, chooser.getSelectedFile().getParentFile().getAbsolutePath());
			return chooser.getSelectedFile();
		});
	}

	public static String getFileNameNoExt(String filename) {
		// lastIndexOf strips only the final extension: "a.b.txt" becomes "a.b". A dot in a
		// directory part would also be cut at, because the whole string is searched.
		int extix = filename.lastIndexOf('.');
		if (extix < 0) return filename;
		return filename.substring(0, extix);
	}

	/**
	 * Loads a Merlin icon of unspecified size from merlin/icons.
	 */
	public static ImageIcon loadMerlinIcon(String name) {
		// A dimension of -1 is passed on to loadIcon to mean no size limit.
		return loadMerlinIcon(name, -1);
	}

	/**
	 * Loads a Merlin icon limited to maxDimension from merlin/icons.
	 */
	public static ImageIcon loadMerlinIcon(String name, int maxDimension) {
		return loadIcon("merlin/icons/" + name, maxDimension);
	}

	/**
	 * Creates a cursor from a Merlin icon file.
	 *
	 * @param key unique name for cache
	 * @param filename Merlin icon file name
	 * @param hotspotx  relative hotspot location on icon where the click occurs.
	 * @param hotspoty  see {@code hotspotx}
	 */
	public static Cursor createMerlinCursor(String key, String filename, int hotspotx, int hotspoty) {
		return createCursor(key, "merlin/icons/" + filename, hotspotx, hotspoty);
	}

	/**
	 * Adds a selectable action to a menu.
	 */
	public static void addSelectableMenuItem(JMenu menu, SelectableAction action) {
		JCheckBoxMenuItem item = new JCheckBoxMenuItem(action);
		// The action is registered as an item listener so that it sees the checkbox's selection
		// changes.
		item.addItemListener(action);
		menu.add(item);
	}

	public static JToggleButton createToolbarToggleButton(SelectableAction action) {
		JToggleButton button = new JToggleButton(action);
		initToolbarBtn(action, button);
		button.addItemListener(action);
		return button;
	}

	/** Creates a button from an action, intended for use in a toolbar. */
	public static JButton createToolbarButton(Action action) {
		JButton btn = new JButton(action);
		initToolbarBtn(action, btn);
		return btn;
	}

	private static void initToolbarBtn(Action action, AbstractButton btn) {
		Icon icon = (Icon) action.getValue(Action.SMALL_ICON);
		// Text is cleared only when the action has an icon. In that case the tooltip falls back to
		// the action's name, but only if no non-blank short description is set.
		if (icon != null) {
			btn.setText("");
			String tooltip = (String) action.getValue(Action.SHORT_DESCRIPTION);
			if (tooltip == null || tooltip.trim().equals("")) {
				btn.setToolTipText((String) action.getValue(Action.NAME));
			}
		}
	}

	/** adds the actions to the menu as a set of radio buttons
	 * @param menu menu that will be modified by this method
	 * @param actions list of actions.**/
	public static void addMEMenuItems(JMenu menu, SelectableAction... actions) {
		// A single group makes the items mutually exclusive. The group must not be shared across
		// calls, or separate menus would interfere with each other.
		ButtonGroup group = new ButtonGroup();
		for (int i = 0; i < actions.length; i++) {
			SelectableAction action = actions[i];
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(action);
			item.addItemListener(action);
			menu.add(item);
			group.add(item);
		}
	}

	public static void addMEToolbarItems(JToolBar tb, SelectableAction... actions) {
		ButtonGroup group = new ButtonGroup();
		for (int i = 0; i < actions.length; i++) {
			JToggleButton item = createToolbarToggleButton(actions[i]);
			tb.add(item);
			group.add(item);
		}
	}

	public static Icon createDisabledIcon(Icon icon, Component c) {
		if(icon == null) return null;

		// An ImageIcon can be grayed directly. Any other Icon is first painted into an ARGB buffer
		// of its own size, so transparency is kept.
		if(icon instanceof ImageIcon) return new ImageIcon(GrayFilter.createDisabledImage(((ImageIcon) icon).getImage()));
		BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(),
			BufferedImage.TYPE_INT_ARGB);
		Graphics graphics = image.getGraphics();
		icon.paintIcon(c, graphics, 0, 0);
		graphics.dispose();
		return new ImageIcon(GrayFilter.createDisabledImage(image));
	}

	/** a full-size error icon together with its small decorator version */
	private static class ErrorIconSet {
		public final Icon icon;
		public final Icon decorator;

		public ErrorIconSet(String iconName16, String iconName8) {
			icon = guiUtil.loadMerlinIcon(iconName16);
			decorator = guiUtil.loadMerlinIcon(iconName8);
		}
	}
	/**
	 * Both sets are loaded once, when the class is initialized.
	 */
	private static final ErrorIconSet s_warningIcon = new ErrorIconSet("warn16.gif", "warn8.gif");
	private static final ErrorIconSet s_errorIcon = new ErrorIconSet("error16.gif", "error8.gif");

	/**
	 * Decorates a set of icons with the appropriate error-level icon.
	 * @param errors if empty, returns the entry point's base icons.
	 */
	public static Icon[] decorateIcons(MerlinData md, TVEntryPoint<Object> tvep,
			Component comp, IMerlinObj obj, Collection<? extends SimError> errors) {
		Icon[] baseIcons = tvep.getIcons(md, comp, obj);
		if(errors.isEmpty()) return baseIcons;

		ErrorIconSet icons = chooseErrorIcons(errors);
		// Each base icon gets the small decorator at the bottom. A missing base icon is replaced
		// by the full-size error icon. Index 0 is the normal icon and index 1 the disabled one.
		return new Icon[] { baseIcons[0] != null ? new DecoratedIcon(baseIcons[0], icons.decorator, SwingConstants.BOTTOM)
				: icons.icon, baseIcons[1] != null ?
				new DecoratedIcon(baseIcons[1], icons.decorator, SwingConstants.BOTTOM) : icons.icon };
	}

	private static ErrorIconSet chooseErrorIcons(Collection<? extends SimError> errors) {
		// Starting at MODERATE means lower levels never raise the result. Only a level more severe
		// than MODERATE selects the error set; otherwise the warning set is used.
		SimError.Level maxLevel = SimError.Level.MODERATE;
		for(SimError error : errors) {
			if(error.level.severity > maxLevel.severity) maxLevel = error.level;
		}
		return maxLevel == SimError.Level.MODERATE ? s_warningIcon : s_errorIcon;
	}

	/**
	 * Updates {@code c} with (1) the appropriate font (2) text name (3) icon(s)
	 * (4) error messages. Invoked by most IMerlinObj-based cell renderers.
	 */
	public static boolean decorateCellRenderer(MerlinData data, Object value,
			JLabel c, boolean isSelected, boolean cellHasFocus) {

		// The read lock covers every entry-point query. The finally block releases it on all
		// paths, including the early return for non-IMerlinObj values.
		data.beginRead();
		try {
			// False tells the caller that nothing was decorated, so it can fall back to its own
			// rendering.
			if(!(value instanceof IMerlinObj)) return false;

			TVEntryPoint<Object> ep = Util.getEP(value);
			IMerlinObj obj = (IMerlinObj) value;

			c.setText(ep.getName(data, obj));
			c.setFont(ep.getFont(data, obj));
			c.setEnabled(ep.isVisible(data, obj));

			Collection<? extends SimError> errors = ep.getErrors(data, obj);
			Icon[] decorators = decorateIcons(data, ep, c, obj, errors);
			c.setIcon(decorators[0]);
			c.setDisabledIcon(decorators[1]);
			c.setToolTipText(formatErrors(errors));
			return true;
		}
		finally { data.endRead(); }
	}

	/** @param errors if empty, or if no error has a cause, returns <code>null</code>. */
	private static String formatErrors(Collection<? extends SimError> errors) {
		if(errors.isEmpty()) return null;

		String msg = "";
		for(SimError error : errors) {
			// Errors with an empty cause are skipped. If every error is skipped, the result is
			// null rather than an empty html string.
			if(error.cause.isEmpty()) continue;
			if(!msg.isEmpty()) msg += "<br>";

			// Only CRITICAL errors are shown in bold as "Error:". Every other level is shown as
			// "Warning:".
			if(error.level == SimError.Level.CRITICAL) {
				msg += String.format("<b>%s %s</b>", Intl.intl("Error:"), error.cause);
			}
			else msg += String.format("%s %s", Intl.intl("Warning:"), error.cause);
		}

		if(msg.isEmpty()) return null;
		return "<html>" + msg + "</html>";
	}


	/**
	 * Formats a physical quantity that may exist in any system of units.
	 * @return a string matching the user's preference for units.
	 */
	public static String format(UnitDouble ud) {
		int type = UnitSystem.getType(ud.getUnit());
		return format(ud, type);
	}

	/**
	 * @param unitType type of the UnitDouble (see UnitSystem), or -1 to look it up from the
	 *    value's unit. If the type is incorrect, unexpected behavior may result.
	 * @return <code>ud</code> formatted in the current unit system's unit for that type.
	 */
	public static String format(UnitDouble ud, int unitType) {
		// The unit type is looked up a second time only when the caller passes -1. A result that
		// is still -1 means the unit has no known type, so the value is formatted in its own unit
		// without conversion.
		if(unitType == -1) unitType = UnitSystem.getType(ud.getUnit());
		if(unitType == -1) return Global.format(ud);

		UnitSystem us = MerlinApp.getApp().getUnitSystem();
		Unit unit = us.getUnit(unitType);

		return Global.format(ud.convert(unit));
	}

	/** Wraps <code>text</code> in &lt;html&gt; tags so that newlines are formatted correctly. */
	public static void setLongTooltip(JComponent component, String text) {
		text = text.replace("\n", "<br>");
		text = "<html>" + text + "</html>";
		component.setToolTipText(text);
	}

	/**
	 * Counts the total number of lines in <code>component</code>,
	 * counting lines wrapped in the UI as "lines".
	 */
	public static int getWrappedLines(JTextComponent component) {
		int lines = 0;
		// View 0 under the root holds one child view per paragraph. Each paragraph's children are
		// its visual lines, so wrapped rows are counted.
		View view = component.getUI().getRootView(component).getView(0);
		int paragraphs = view.getViewCount();

		// lines in one paragraph = view count
		for(int i = 0; i < paragraphs; i++) {
			lines += view.getView(i).getViewCount();
		}
		return lines;
	}

	/**
	 * Truncates <code>text</code> character by character and appends "..." so that it fits
	 * within <code>maxPixelWidth</code> when measured with <code>fm</code>. Returns
	 * <code>text</code> unchanged if it already fits, or an empty string if not even one
	 * character plus the ellipsis fits.
	 */
	public static String shorten(String text, int maxPixelWidth, FontMetrics fm) {
		if(fm.stringWidth(text) <= maxPixelWidth) return text;

		String prevBestStr = "";
		// Prefixes grow one character at a time, and the first one that no longer fits ends the
		// search. The full text is never tried with "..." because it already failed to fit whole.
		for(int i = 1; i < text.length(); i++) {
			String testStr = text.substring(0, i) + "...";

			int width = fm.stringWidth(testStr);
			// For example, if "a..." fits but "ab..." does not, the result is "a...". If even
			// "a..." is too wide, the result is "".
			if(width > maxPixelWidth) return prevBestStr;
			prevBestStr = testStr;
		}
		return prevBestStr;
	}

	public static JEditorPane newHTMLLabel() {
		JEditorPane editor = new JEditorPane("text/html", "");

		Font font = UIManager.getFont("Label.font");
		// The HTML body takes the Label font's family and size so that the pane looks like a
		// normal JLabel.
		String bodyRule = String.format("body { font-family: %s; font-size: %dpt; }",
				font.getFamily(), font.getSize());
		((HTMLDocument) editor.getDocument()).getStyleSheet().addRule(bodyRule);
		editor.setOpaque(false);
		editor.setEditable(false);
		return editor;
	}

	public static void initButton(AbstractButton btn, Material mat) {
		if(mat != null) btn.setToolTipText(mat.getName());
		else btn.setToolTipText(null);
	}

	public static void initButton(AbstractButton btn, Material mat, int iconWidth, int iconHeight) {
		melvotra.gui.guiUtil.initButton(btn, mat, iconWidth, iconHeight);
		// The inherited version runs first, and then the tooltip is set from the material's name,
		// or cleared when mat is null.
		initButton(btn, mat);
	}

	/**
	 * Prefixes the string with {@code <html>} and turns newlines into {@code <br>}.
	 */
	public static String encodeToHtmlLabel(String str) {
		// Null and empty strings are returned unchanged. Otherwise only an opening <html> tag is
		// added, with no closing tag.
		if(str == null || str.isEmpty()) return str;
		return "<html>" + str.replace("\n", "<br>");
	}

	public static Window getWindow(Component c) {
		return c instanceof Window ? (Window) c : SwingUtilities.getWindowAncestor(c);
	}

	/**
	 * Shorthand for declaring and initializing a combobox.
	 * @param args further alternating item, label pairs.
	 */
	public static <T> guiComboBox<T> newCombo(T item1, String label1, Object... args) {
		// After the first pair, args must also alternate item and label.
		assert(args.length % 2 == 0);

		// build elements list
		List<T> items = new ArrayList<>();
		// Labels are looked up by the item itself, so equal items share one label, and the last
		// one added wins.
		Map<T, String> labels = new HashMap<>();
		BiConsumer<T, String> add = (item, label) -> { items.add(item); labels.put(item, label); };

		add.accept(item1, label1);
		for(int i = 0; i < args.length; ) {
			T item = (T) args[i++];
			String label = (String) args[i++];
			add.accept(item, label);
		}

		// construct
		guiComboBox<T> result = new guiComboBox<>(items);
		result.setRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list,
					Object value, int index,
					boolean isSelected, boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				// The displayed text comes from the label map instead of the item's toString.
				setText(labels.get(value));
				return this;
			}
		});
		return result;
	}

	/**
	 * @return the uniform and random placement radio buttons, grouped together. Create once
	 * per component, since each radio button can only be added to one container.
	 */
	public static Pair<guiRadioButton, guiRadioButton> createPlacementButtons() {
		guiRadioButton d_uniformRB = new guiRadioButton(Intl.intl("Uniform (hex grid)"), false);
		d_uniformRB.setToolTipText(Intl.intl("Places occupants uniformly in a hexagonal grid pattern."));

		// Random is selected at first and Uniform is not. The group call keeps the two buttons
		// mutually exclusive.
		guiRadioButton d_randomRB = new guiRadioButton(Intl.intl("Random"), true);
		d_randomRB.setToolTipText(Intl.intl("Places occupants randomly in the space."));

		group(new AbstractButton[] { d_uniformRB, d_randomRB });
		return new Pair<>(d_uniformRB, d_randomRB);
	}
}
