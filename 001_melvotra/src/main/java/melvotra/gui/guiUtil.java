package melvotra.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.FocusManager;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.text.JTextComponent;

import melvotra.Intl;
import melvotra.image.IImage;
import melvotra.scene3d.geom.IMatAttrs;
import melvotra.scene3d.geom.IMaterial;
import melvotra.scene3d.geom.MatChannel;
import melvotra.scene3d.geom.Texture;
import melvotra.util.IPropertySet;
import melvotra.util.Pair;
import melvotra.util.TriConsumer;

public class guiUtil {

	public static final GrayFilter DISABLED_FILTER = new GrayFilter(true, 50);

	/* Rules: If you need a disabled version of an image, make this function calls in one call.
	   A non-disabled image counts as a valid filter value for caching purposes. */
	public enum ImageFilter { NORMAL, DISABLED };


	private static final HashMap<ImageKey, WeakReference<Image>> s_images = new HashMap<>();
	/**
	 * Loads an image.
	 */
	public static Image loadImage(String filename) {
		return loadImages(filename, -1, -1, ImageFilter.NORMAL)[0];
	}

	public static Image[] loadImages(String filename, int width, int height, ImageFilter ...filters) {
		IImageRetriever<String> retriever = new IImageRetriever<String>() {
			public BufferedImage getImage(String resource) throws IOException {
				return forceImageLoad(resource);
			}
		};
		return loadImages(filename, retriever, width, height, filters);
	}
	// NOTE: Assumes the cache keys are unique per cache PLUS image
	private static <T> Image[] loadImages(T resource, IImageRetriever<T> imgRetriever, int width, int height, ImageFilter ...filters) {

		synchronized (s_images) {

			// The base (NORMAL) image is fetched at most once per call and shared by every filter
			// in it. Asking for NORMAL and DISABLED in one call therefore reads the resource only
			// once.
			Image baseImage = null;
			Image[] result = new Image[filters.length];

			for (int i=0; i < filters.length; ++i) {
				try {
					// Fetch cached image
					ImageKey key = new ImageKey(resource, filters[i], width, height);
					WeakReference<Image> imageRef = s_images.get(key);
					Image img = (imageRef != null ? imageRef.get() : null);

					// Load if missing
					if (img == null) {

						// Load base image if needed (always need it to filter)
						if (baseImage == null) {
							// Fetch cached image - we want a non-disabled image, since disabled needs non-disabled
							ImageKey baseKey = new ImageKey(resource, ImageFilter.NORMAL, width, height);
							WeakReference<Image> baseImageRef = s_images.get(baseKey);
							baseImage = (baseImageRef != null ? baseImageRef.get() : null);

							// Load if missing
							if (baseImage == null) {
								// If the retriever throws, the catch below nulls only this slot.
								// baseImage stays null, so a later slot in the same call will try
								// to load it again.
								baseImage = resizeImage(imgRetriever.getImage(resource), width, height);
							}
						}
						assert(baseImage != null);

						// Filter image (e.g., disable)
						img = filterImage(baseImage, key.filter);

						// Store for reuse
						s_images.put(key, new WeakReference<>(img));
					}

					// Return it
					result[i] = img;

				} catch (Exception e) {
					// Since this function does multiple images at once, we need to be uniform
					result[i] = null;
				}
			}

			return result;
		}
	}

	private static BufferedImage forceImageLoad(String filename) throws IOException {

		// Class.getResource treats a name without a leading slash as relative to this class's
		// package. Prefixing "/" makes every filename an absolute classpath path.
		if (!filename.startsWith("/"))
			filename = "/"+filename;

		URL url = guiUtil.class.getResource(filename);

		if (url == null)
			throw new FileNotFoundException(filename);

		// ImageIO.read returns null for a format it cannot decode. resizeImage then throws
		// NullPointerException, which the caller turns into a null slot.
		return ImageIO.read(url);
	}

	/**
	 * A constraint <= 0 means free on that axis. With only one constraint, the other side keeps
	 * the aspect ratio. For example, a 64x32 image with widthConstraint 16 becomes 16x8.
	 */
	private static Image resizeImage(BufferedImage image, int widthConstraint, int heightConstraint) throws IOException {
		int width = image.getWidth(), height = image.getHeight();

		// With no positive constraint, or when it already matches, the original image is returned
		// unscaled.
		if ((widthConstraint > 0 && width != widthConstraint)
		||  (heightConstraint > 0 && height != heightConstraint))
		{
			// Scale if need be
			int resizeWidth, resizeHeight;
			// Both constraints given: the target box may have a different aspect ratio than the
			// image. The min scale below fits the whole image inside it and centres it, leaving
			// transparent margins.
			if (widthConstraint > 0 && heightConstraint > 0) {
				resizeWidth = widthConstraint;
				resizeHeight = heightConstraint;
			} else if (widthConstraint > 0) {
				resizeWidth = widthConstraint;
				resizeHeight = Math.round((float)height/width*resizeWidth);
			} else {
				// Note: We know height > 0 when width <= 0
				assert (heightConstraint > 0);
				resizeHeight = heightConstraint;
				resizeWidth = Math.round((float)width/height*resizeHeight);
			}

			// Compute scaling factor, tx, ty
			// NOTE: Image can go out of bounds, you need alpha to work in the margin
			double scaleX = (double)resizeWidth/width;
			double scaleY = (double)resizeHeight/height;
			// For example, 100x50 into 20x20 gives scaleX 0.2 and scaleY 0.4. Scale is 0.2, ty =
			// (20-10)/2/0.2 = 25, so the image sits 5 pixels down in target space.
			double scale = scaleX < scaleY ? scaleX : scaleY;
			// tx and ty are divided by scale because translate is applied after scale on the
			// transform, so the offsets are in source-pixel units.
			double tx = (resizeWidth-width*scale)/2/scale;
			double ty = (resizeHeight-height*scale)/2/scale;

			BufferedImage iconImage = new BufferedImage(resizeWidth, resizeHeight, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2d = iconImage.createGraphics();

			// Rendering hints, just to make sure
			g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
			g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);

			// Clear so we get a transparent background
				g2d.setColor(new Color(0,0,0,0));
				// The fill uses the source width and height, not the target size. A new
				// TYPE_INT_ARGB image already starts fully transparent.
				g2d.fillRect(0, 0, width, height);

			// Draw
			AffineTransform xform = new AffineTransform();
			xform.scale(scale, scale);
			xform.translate(tx, ty);
			// The observer always returns true. A BufferedImage is drawn at once, so the call
			// never waits for asynchronous loading.
			g2d.drawImage(image, xform, new ImageObserver() {
				public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
					return true;
				}});

			// Release temporary Graphics2D resource
			g2d.dispose();
			return iconImage;
		}

		// Return the original image otherwise
		return image;
	}

	private static Image filterImage(Image image, ImageFilter filter) {

		if (filter == ImageFilter.DISABLED) {
			// GrayFilter builds a new image for each call. That is why DISABLED results are cached
			// under their own key.
			return GrayFilter.createDisabledImage(image);
		} else {
			return image;
		}
	}

	/**
	 * Alias of loadIcon().
	 */
	public static ImageIcon loadTeciIcon(String name) {
		return loadTeciIcon(name, -1);
	}

	/**
	 * Alias of loadIcon().
	 */
	public static ImageIcon loadTeciIcon(String name, int height) {
		// A name is resolved under the melvotra/gui/graphics/ classpath folder.
		return loadIcon("melvotra/gui/graphics/"+name, height);
	}

	/**
	 * Loads an icon from a given classpath.
	 * This method should be fairly safe to use.
	 */
	public static ImageIcon loadIcon(String filename) {
		return loadIcon(filename, -1);
	}

	public static ImageIcon loadIcon(String filename, int height) {
		// Width -1 lets the height alone set the size, keeping the aspect ratio. Height -1 keeps
		// the original size.
		Image image = loadImages(filename, -1, height, ImageFilter.NORMAL)[0];
		// Returns null rather than throwing when the resource is missing or cannot be read.
		return image == null ? null : new ImageIcon(image);
	}

	public static Cursor createTeciCursor(String key, String filename, int hotspotx, int hotspoty) {
		return createCursor(key, "melvotra/gui/graphics/"+filename, hotspotx, hotspoty);
	}

	/**
	 * Convenience method for creating cursors.
	 * @param key Name of the cursor.
	 * @param filename Classpath of the image resource.
	 */
	public static Cursor createCursor(String key, String filename, int hotspotx, int hotspoty) {
		// If the image failed to load, image is null. createCustomCursor then throws, and the
		// default cursor is returned.
		Image image = loadImage(filename);
		try {
			return Toolkit.getDefaultToolkit().createCustomCursor(image, new Point(hotspotx, hotspoty), key);
		} catch (Exception exc) {
			return Cursor.getDefaultCursor();
		}
	}

	public static void addSelectableMenuItem(JMenu menu, SelectableAction action) {
		JCheckBoxMenuItem item = new JCheckBoxMenuItem(action);
		// A JCheckBoxMenuItem is used so the item shows the action's selected state.
		menu.add(initMenuItem(item, action, null));
	}

	public static void addSelectableMenuItem(JPopupMenu menu, SelectableAction action) {
		JCheckBoxMenuItem item = new JCheckBoxMenuItem(action);
		menu.add(initMenuItem(item, action, null));
	}

	public static JToggleButton createToolbarToggleButton(SelectableAction action) {
		JToggleButton button = new JToggleButton(action);
		initToolbarBtn(action, button);
		// The action also listens to the button's item events, so toggling the button updates the
		// action.
		button.addItemListener(action);
		return button;
	}

	public static JButton createToolbarButton(Action action) {
		JButton btn = new JButton(action);
		initToolbarBtn(action, btn);
		return btn;
	}
	private static void initToolbarBtn(Action action, AbstractButton btn) {

		// If the toolbar button has an icon, we remove the text
		Icon icon = (Icon)action.getValue(Action.SMALL_ICON);
		if (icon != null) {
			// Text is cleared only when an icon exists. The action name moves to the tooltip if
			// there is no usable short description.
			btn.setText("");
			// Set tooltip to name if need be (not set or trimmed length is zero)
			String ttt = (String)action.getValue(Action.SHORT_DESCRIPTION);
			if (ttt == null || ttt.trim().equals(""))
				btn.setToolTipText((String)action.getValue(Action.NAME));
		}

		// Set disabled icon if we are using guiAction
		Object disIcon = action.getValue("guiAction.DISABLED_ICON");
		if (disIcon instanceof Icon)
			btn.setDisabledIcon((Icon)disIcon);
	}

	public static <T extends JMenuItem> T initMenuItem(T item, Action action, ButtonGroup group) {

		// Set tooltip if one exists (not null or trimmed length is zero)
		String ttt = (String)action.getValue(Action.SHORT_DESCRIPTION);
		if (ttt != null && !ttt.trim().isEmpty()) {
			item.setToolTipText(ttt.trim());
		}

		// SelectableAction instances are expected to listen for item changes. Any other
		// ItemListener action is hooked up the same way.
		if (action instanceof ItemListener) {
			item.addItemListener((ItemListener)action);
		}

		if (group != null)
			group.add(item);

		// Set disabled icon if we are using guiAction
		Object disIcon = action.getValue("guiAction.DISABLED_ICON");
		if (disIcon instanceof Icon)
			item.setDisabledIcon((Icon)disIcon);

		return item;
	}

	public static void addMEMenuItems(JMenu menu, SelectableAction ... actions) {
		addMEMenuItems(menu, Arrays.asList(actions));
	}
	public static void addMEMenuItems(JMenu menu, Collection<? extends SelectableAction> actions) {
		// A new ButtonGroup per call makes the items mutually exclusive, but only within this
		// call.
		ButtonGroup group = new ButtonGroup();
		for (SelectableAction action : actions) {
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(action);
			menu.add(initMenuItem(item, action, group));
		}
	}
	public static void addMEMenuItems(JPopupMenu menu, SelectableAction ... actions) {
		addMEMenuItems(menu, Arrays.asList(actions));
	}
	public static void addMEMenuItems(JPopupMenu menu, Collection<? extends SelectableAction> actions) {
		ButtonGroup group = new ButtonGroup();
		for (SelectableAction action : actions) {
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(action);
			menu.add(initMenuItem(item, action, group));
		}
	}

	public static void addMEToolbarItems(JToolBar tb, SelectableAction ... actions) {
		ButtonGroup group = new ButtonGroup();
		for (int i=0; i < actions.length; ++i) {
			JToggleButton item = createToolbarToggleButton(actions[i]);
			tb.add(item);
			group.add(item);
		}
	}

	/**
	 * @return Disabled version of the passed in icon.
	 */
	public static Icon createDisabledIcon(Icon i) {
		if (i == null)
			return null;
		// Both branches return a new grayed ImageIcon. A non-ImageIcon icon is first painted into
		// an ARGB buffer with a null component, so its paintIcon must accept a null component.
		if (i instanceof ImageIcon) {
			// Most icons are ImageIcon, optimize this case
			return new ImageIcon(GrayFilter.createDisabledImage(((ImageIcon)i).getImage()));
		} else {
			// Treat as generic
			BufferedImage bi = new BufferedImage(
				i.getIconWidth(), i.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics g = bi.getGraphics();
			i.paintIcon(null, g, 0, 0);
			g.dispose();
			return new ImageIcon(GrayFilter.createDisabledImage(bi));
		}
	}

	/**
	 * @return Tab that the component is in, and the component that is on that tab. (Same as c if c is the direct tab child.)
	 */
	public static Pair<JTabbedPane, Component> findTab(Component c) {

		// Return null if null
		if (c == null)
			return null;

		// Walk up tree
		for (Container parent = c.getParent(); parent != null; parent = c.getParent()) {
			if (parent instanceof JTabbedPane) {
				return new Pair<JTabbedPane, Component>((JTabbedPane)parent, c);
			}
			c = parent;
		}
		return null;
	}

	/**
	 * Calls setSelectedComponent() on the immediate parent tab that can be found.
	 * If no tabs are found, nothing happens.
	 */
	public static void showAncestorTab(Component c) {
		// Find tab
		Pair<JTabbedPane, Component> t = guiUtil.findTab(c);
		if (t == null)
			return;
		// Select it
		t.v1.setSelectedComponent(t.v2);
	}

	private static int[] getSquareDims(int width, int height) {

		// At least one side must be positive. The other side copies it, giving a square, so (16,
		// -1) becomes 16x16.
		assert(width > 0 || height > 0);

		int w = (width > 0 ? width : height);
		int h = (height > 0 ? height : width);
		return new int[]{w, h};
	}

	/**
	 * Creates icons for a material.
	 * @param mat If null, black icons are returned. If not null and has a diffuse texture, this is used. Otherwise, the diffuse color is used.
	 * @param colorOptions Bit options for visualizing icons. See guiUtil.ColorIcon for details.
	 * @param width If <= zero, height is used. May not both be <= zero. Negative values imply no resizing.
	 * @param height See width.
	 * @param filters Filter you want on the icons.
	 * @return Icon for the material. This is null if the image is invalid. Never null if mat is not null and width and height are both > 0.
	 */
	static public Icon[] getIcons(IMaterial mat, int width, int height, int colorOptions, ImageFilter ...filters) {

		// No matarial -> Black icons
		if (mat != null) {
			IMatAttrs attrs = mat.getAttributes();

			// Define icon based on texture
			Texture diffuseTex = attrs.getTexture(MatChannel.DIFFUSE);
			if (diffuseTex != null) {
				return getIcons(diffuseTex.image, width, height, filters);
			}

			// Else we define icon in terms of material color
			else {
				int[] dims = getSquareDims(width, height);
				Color dColor = attrs.getColor(MatChannel.DIFFUSE);
				if (dColor == null)
					dColor = new Color(0, 0, 0, 0);
				ColorIcon icon = new ColorIcon(dColor, dims[0], dims[1], colorOptions);

				Icon[] result = new Icon[filters.length];
				Arrays.fill(result, icon);
				return result;
			}
		} else {
			int[] dims = getSquareDims(width, height);
			Icon[] result = new Icon[filters.length];
			Arrays.fill(result, new NoIcon(Color.BLACK, dims[0], dims[1]));
			return result;
		}
	}

	static public Icon[] getIcons(IImage img, int width, int height, ImageFilter ...filters) {
		if (img != null) {
			Image[] images = getImages(img, width, height, filters);
			Icon[] result = new Icon[filters.length];
			// getImages always returns an array as long as filters, so images.length equals
			// result.length.
			for (int i=0; i < images.length; ++i) {
				Image limg = images[i];
				result[i] = (limg == null ? null : new ImageIcon(limg));
			}
			return result;
		} else {
			int[] dims = getSquareDims(width, height);
			Icon[] result = new Icon[filters.length];
			Arrays.fill(result, new NoIcon(Color.BLACK, dims[0], dims[1]));
			return result;
		}
	}

	static public Image[] getImages(IImage image, int width, int height, ImageFilter ...filters) {
		IImageRetriever<IImage> retriever = new IImageRetriever<IImage>() {
			public BufferedImage getImage(IImage resource) throws IOException {
				return getBufferedImage(resource);
			}
		};
		return loadImages(image, retriever, width, height, filters);
	}

	/**
	 * Paints the material the given JComponent (e.g. as the background)
	 */
	static public void paintComponent(Component c, Graphics g, IMaterial mat) {
		// Fetch clip bounds
		Rectangle bounds = g.getClipBounds();
		// With no clip, nothing is painted, because there is no size to build the icon from.
		if (bounds == null)
			return;

		// Get relevant icon
		Icon[] icons = getIcons(mat, bounds.width, bounds.height, 0, ImageFilter.NORMAL, ImageFilter.DISABLED);
		// The disabled variant is used only when the component is disabled and that variant
		// loaded. Otherwise it falls back to the normal one.
		Icon icon = (c.isEnabled() || icons[1] == null ? icons[0] : icons[1]);

		// If non-null, draw
		if (icon != null) {
			icon.paintIcon(c, g, bounds.x, bounds.y);
		}
	}
	static public void paintComponent(Component c, Graphics g, IImage img) {
		// Fetch clip bounds
		Rectangle bounds = g.getClipBounds();
		if (bounds == null)
			return;

		// Get relevant icon
		Icon[] icons = getIcons(img, bounds.width, bounds.height, ImageFilter.NORMAL, ImageFilter.DISABLED);
		Icon icon = (c.isEnabled() || icons[1] == null ? icons[0] : icons[1]);

		// If non-null, draw
		if (icon != null) {
			icon.paintIcon(c, g, bounds.x, bounds.y);
		}
	}


	/**
	 * Intlializes button according to material.
	 */
	static public void initButton(AbstractButton btn, IMaterial mat, int iconWidth, int iconHeight) {
		Insets insets = btn.getBorder().getBorderInsets(btn);
		// Assumes a symmetric border. The smaller of the left and bottom insets is used on all
		// sides.
		int borderSize = Math.min(insets.left, insets.bottom);
		int btnWidth = iconWidth + borderSize*2;
		int btnHeight = iconHeight + borderSize*2;
		btn.setPreferredSize(new Dimension(btnWidth, btnHeight));

		Icon[] icons = getIcons(mat, iconWidth, iconHeight, 0, ImageFilter.NORMAL, ImageFilter.DISABLED);
		btn.setIcon(icons[0]);
		btn.setDisabledIcon(icons[1]);
	}
	static public void initButton(AbstractButton btn, IImage img) {
		if (img != null) {
			btn.setToolTipText(img.getFilename());
		} else {
			btn.setToolTipText(null); //TODO: default tooltip?
		}
	}

	/**
	 * Keys are weak, so an entry goes away once its IImage is unreachable. The BufferedImage is
	 * also weakly held, so toBufferedImage may run again later for the same image.
	 */
	private static final WeakHashMap<IImage, WeakReference<BufferedImage>> s_imageCache = new WeakHashMap<IImage, WeakReference<BufferedImage>>();
	static public BufferedImage getBufferedImage(IImage img) {
		synchronized (s_imageCache) {
			WeakReference<BufferedImage> bimgRef = s_imageCache.get(img);
			BufferedImage bimg = (bimgRef == null ? null : bimgRef.get());

			if (bimg == null) {
				bimg = img.toBufferedImage();
				s_imageCache.put(img, new WeakReference<BufferedImage>(bimg));
			}

			return bimg;
		}
	}


	private interface IImageRetriever<T> {
		public BufferedImage getImage(T resource) throws IOException;
	}

	public static void showHTMLMessageDialog(Application app, String title, String msg) {
		showHTMLMessageDialog(app.getActiveFrame(), title, msg);
	}
	public static void showHTMLMessageDialog(Component parent, String title, String msg) {
		// A non-Window parent is mapped to its enclosing window, which may be null if the parent
		// is not yet shown.
		Window parentWindow = (parent instanceof Window ? (Window)parent : SwingUtilities.getWindowAncestor(parent));

		guiDialog warnDlg = new guiDialog(parentWindow, title, JOptionPane.INFORMATION_MESSAGE);
		warnDlg.getDialogPane().setLayout(new GridBagLayout());
		GridBagHelper helper = new GridBagHelper(warnDlg.getDialogPane());
		HTMLLabel label = new HTMLLabel(msg);
		helper.addRow(label);
		helper.finalizeRows();
		warnDlg.doModal();
	}

	public static void showError(Application app, String title, String msg, Throwable t) {
		showError(app.getActiveFrame(), title, msg, t);
	}
	public static void showError(Component parent, String title, String msg) {
		Window parentWindow = (parent instanceof Window ? (Window)parent : SwingUtilities.getWindowAncestor(parent));
		JOptionPane.showMessageDialog(parentWindow, msg, title, JOptionPane.ERROR_MESSAGE);
	}
	public static void showError(Component parent, String title, String msg, Throwable t) {
		msg = formatError(msg, t);
		Window parentWindow = (parent instanceof Window ? (Window)parent : SwingUtilities.getWindowAncestor(parent));
		JOptionPane.showMessageDialog(parentWindow, msg, title, JOptionPane.ERROR_MESSAGE);
	}

	public static String formatError(String msg, Throwable t) {
		// Print to log if we know something broke
		t.printStackTrace();

		// Use the cause, if one exists
		while (t.getCause() != null)
			t = t.getCause();
		String error = ((t.getLocalizedMessage() == null || t.getLocalizedMessage().isEmpty()) ? t.getClass().getSimpleName() : t.getClass().getSimpleName()+": "+t.getLocalizedMessage());
		String excMsg = String.format(Intl.intl("Cause: %s"), error);
		if (msg == null || msg.isEmpty()) {
			msg = excMsg;
		} else {
			msg = msg+"\n"+excMsg;
		}
		return msg;
	}

	public static WaitCursorMgr getWaitMgr(Component c) {
		// The search stops at the first guiFrame or guiDialog found going up. It returns null if
		// neither is an ancestor.
		for (; c != null; c = c.getParent()) {
			if (c instanceof guiFrame)
				return ((guiFrame)c).getWaitCursorMgr();
			if (c instanceof guiDialog)
				return ((guiDialog)c).getWaitCursorMgr();
		}
		return null;
	}

	private static class ImageKey {
		public final Object resource;
		public final ImageFilter filter;
		public final int width;
		public final int height;
		public ImageKey(Object resource, ImageFilter imageOpt, int width, int height) {
			this.resource = resource;
			this.filter = imageOpt;
			this.width = width;
			this.height = height;
		}
		@Override
		public boolean equals(Object obj) {
			// The resource must not be null, because equals and hashCode both dereference it.
			return (obj == this || (obj instanceof ImageKey
				&& ((ImageKey)obj).filter == this.filter
				&& ((ImageKey)obj).width == this.width
				&& ((ImageKey)obj).height == this.height
				&& ((ImageKey)obj).resource.equals(this.resource)));
		}
		@Override
		public int hashCode() {
			// Keys that differ only by swapped width and height hash alike; equals still keeps
			// them apart.
			return 0xFAA344D ^ (resource.hashCode()+width+height+filter.hashCode());
		}
	}

	// TODO: Should probably move this out of guiUtil into separate interface
	// CAREFUL - Can be bad for performance, removes and re-adds each listener.
	public static IListenerStripper stripListeners(JComboBox c) {
		return new ComboBoxListenerStripper(c);
	}

	// CAREFUL - Can be bad for performance, removes and re-adds each listener.
	public static IListenerStripper stripListeners(AbstractButton c) {
		return new ButtonListenerStripper(c);
	}

	// CAREFUL - Can be bad for performance, removes and re-adds each listener.
	public static IListenerStripper stripListeners(JList c) {
		return new ListListenerStripper(c);
	}

	// CAREFUL - Can be bad for performance, removes and re-adds each listener.
	public static IListenerStripper stripListeners(JCheckBox c) {
		return new DefaultListenerStripper<JCheckBox>(c,
			stripListeners(
				listener -> c.addItemListener(listener),
				() -> c.getItemListeners(),
				listener -> c.removeItemListener(listener)),
			stripListeners(
				listener -> c.addActionListener(listener),
				() -> c.getActionListeners(),
				listener -> c.removeActionListener(listener)),
			stripListeners(
				listener -> c.addChangeListener(listener),
				() -> c.getChangeListeners(),
				listener -> c.removeChangeListener(listener)),
			stripListeners(
				listener -> c.addPropertyChangeListener(listener),
				() -> c.getPropertyChangeListeners(),
				listener -> c.removePropertyChangeListener(listener)));
	}

	// CAREFUL - Can be bad for performance, removes and re-adds each listener.
	public static IListenerStripper stripListeners(JTable c) {
		return new TableListenerStripper(c);
	}

	// CAREFUL - Can be bad for performance, removes and re-adds each listener.
	public static IListenerStripper stripListeners(Component c) {
		// TODO: If we are feeling fancy, we could do this using reflection
		if (c instanceof JComboBox) {
			return stripListeners((JComboBox)c);
		} else if (c instanceof AbstractButton) {
			return stripListeners((AbstractButton)c);
		} else if (c instanceof JList) {
			return stripListeners((JList)c);
		} else if (c instanceof JCheckBox) {
			return stripListeners((JCheckBox)c);
		} else if (c instanceof JTable) {
			return stripListeners((JTable)c);
		} else {
			return new DefaultListenerStripper<Component>(c);
		}
	}

	public static <LType> IListenerStripper stripListeners(Consumer<LType> add, Supplier<LType[]> get, Consumer<LType> remove) {

		return new ListenerStripper<LType>(add, get, remove);
	}

	private static class ListenerStripper<LType> implements IListenerStripper {

		private final Consumer<LType> add;
		private final LType[] d_listeners;
		/**
		 * Listeners are taken and removed at construction. restore adds the same array back in the
		 * original order, and calling it twice adds duplicates.
		 */
		public ListenerStripper(Consumer<LType> add, Supplier<LType[]> get, Consumer<LType> remove) {
			this.add = add;
			d_listeners = get.get();
			for (LType listener : d_listeners) {
				remove.accept(listener);
			}
		}
		@Override
		public void restore() {
			for (LType listener : d_listeners) {
				add.accept(listener);
			}
		}
	}

	private static class DefaultListenerStripper<T extends Component> implements IListenerStripper {

		private final T d_comp;
		private final KeyListener[] d_keyListeners;
		private final IListenerStripper[] d_strippers;

		public DefaultListenerStripper(T c, IListenerStripper ... strippers) {
			d_comp = c;
			d_strippers = strippers;
			// Every stripper of this family also removes key listeners. restore puts those back
			// first, then the nested strippers.
			d_keyListeners = c.getKeyListeners();
			for (KeyListener listener : d_keyListeners) {
				d_comp.removeKeyListener(listener);
			}
		}

		public T getComponent() {
			return d_comp;
		}

		@Override
		public void restore() {
			for (KeyListener listener : d_keyListeners) {
				d_comp.addKeyListener(listener);
			}
			for (IListenerStripper stripper : d_strippers) {
				stripper.restore();
			}
		}
	}

	private static class ComboBoxListenerStripper implements IListenerStripper {

		private final JComboBox d_cb;
		private final ItemListener[] d_listeners;
		private final ActionListener[] d_actionListeners;

		public ComboBoxListenerStripper(JComboBox cb) {
			d_cb = cb;
			d_listeners = cb.getItemListeners();
			for (ItemListener listener : d_listeners) {
				cb.removeItemListener(listener);
			}

			d_actionListeners = cb.getActionListeners();
			for (ActionListener listener : d_actionListeners) {
				cb.removeActionListener(listener);
			}
		}

		@Override
		public void restore() {
			for (ItemListener listener : d_listeners) {
				d_cb.addItemListener(listener);
			}
			for (ActionListener listener : d_actionListeners) {
				d_cb.addActionListener(listener);
			}
		}
	}

	private static class ListListenerStripper extends DefaultListenerStripper<JList> {

		private final ListSelectionListener[] d_listSelListeners;

		public ListListenerStripper(JList list) {
			super(list);

			d_listSelListeners = list.getListSelectionListeners();
			for (ListSelectionListener listener : d_listSelListeners) {
				list.removeListSelectionListener(listener);
			}
		}

		@Override
		public void restore() {
			super.restore();

			for (ListSelectionListener listener : d_listSelListeners) {
				getComponent().addListSelectionListener(listener);
			}
		}
	}

	private static class TableListenerStripper extends DefaultListenerStripper<JTable> {

		private final TableModelListener[] d_modelListeners;

		public TableListenerStripper(JTable table) {
			super(table);

			// Only an AbstractTableModel exposes its listeners. Other models keep theirs, and
			// nothing is restored for them.
			if (table.getModel() instanceof AbstractTableModel) {
				d_modelListeners = ((AbstractTableModel)table.getModel()).getTableModelListeners();
			} else {
				d_modelListeners = new TableModelListener[0];
			}
			for (TableModelListener listener : d_modelListeners) {
				table.getModel().removeTableModelListener(listener);
			}
		}

		@Override
		public void restore() {
			super.restore();

			for (TableModelListener listener : d_modelListeners) {
				// Listeners are re-added to the current model. If the model was replaced in
				// between, they go to the new one.
				getComponent().getModel().addTableModelListener(listener);
			}
		}
	}

	private static class ButtonListenerStripper extends DefaultListenerStripper<AbstractButton> {

		public final ActionListener[] d_actionListeners;
		public final ItemListener[] d_itemListeners;

		public ButtonListenerStripper(AbstractButton button) {
			super(button);

			d_itemListeners = button.getItemListeners();
			for (ItemListener listener : d_itemListeners) {
				button.removeItemListener(listener);
			}
			d_actionListeners = button.getActionListeners();
			for (ActionListener listener : d_actionListeners) {
				button.removeActionListener(listener);
			}
		}

		@Override
		public void restore() {
			super.restore();

			for (ItemListener listener : d_itemListeners) {
				getComponent().addItemListener(listener);
			}
			for (ActionListener listener : d_actionListeners) {
				getComponent().addActionListener(listener);
			}
		}
	}

	////////////////////////////////
	// ButtonGroup utilities

	/**
	 * Convenience method for making ButtonGroups.
	 */
	public static ButtonGroup group(AbstractButton ...buttons) {
		ButtonGroup gp = new ButtonGroup();
		for (AbstractButton btn : buttons) {
			gp.add(btn);
		}
		return gp;
	}
	public static void addItemListener(ButtonGroup group, ItemListener listener) {
		Enumeration<AbstractButton> buttons = group.getElements();
		while (buttons.hasMoreElements()) {
			buttons.nextElement().addItemListener(listener);
		}
	}
	public static void removeItemListener(ButtonGroup group, ItemListener listener) {
		Enumeration<AbstractButton> buttons = group.getElements();
		while (buttons.hasMoreElements()) {
			buttons.nextElement().removeItemListener(listener);
		}
	}

	////////////////////////////////
	// Component groups

	public static<T extends Component> ComponentGroup2<T> group(Class<T> clazz, T ... items) {
		return new ComponentGroup2<T>(items);
	}
	public static<T extends Component> ComponentGroup2<T> group(T ... items) {
		return new ComponentGroup2<T>(items);
	}
	public static<T extends Component> ComponentGroup2<T> group(Collection<T> items) {
		return new ComponentGroup2<T>(items);
	}

	public static void link(AbstractButton button, boolean invert, Component ... components) {
		LinkStatus.link(button, invert, components);
	}
	public static void link(AbstractButton button, boolean invert, ComponentGroup group) {
		LinkStatus.link(button, invert, group);
	}
	public static void link(AbstractButton button, Component ... components) {
		LinkStatus.link(button, components);
	}
	public static void link(AbstractButton button, ComponentGroup cg) {
		LinkStatus.link(button, cg);
	}


	public static void link2(AbstractButton button, Component ... components) {
		LinkStatus.link2(button, components);
	}
	public static void link2(AbstractButton button, boolean invert, Component ... components) {
		LinkStatus.link2(button, invert, components);
	}

	/**
	 * Returns a formatted string that should display properly in 'comp'.
	 * If the text is too long, it is truncated with a ...
	 */
	public static String formatText(JComponent comp, String text) {
		FontMetrics fm = comp.getFontMetrics(comp.getFont());
		int pwidth = Math.max(0, comp.getPreferredSize().width-comp.getInsets().left-comp.getInsets().right);
		return formatText(fm, text, pwidth);
	}
	public static String formatText(FontMetrics fm, String text, int pwidth) {
		// Return the text as is if it fits
		char[] textChars = text.toCharArray();
		// Fast path: when the whole text fits in pwidth pixels, it is returned unchanged.
		if (fm.charsWidth(textChars, 0, textChars.length) <= pwidth) {
			return text;
		}

		// Find the first character that no longer fits
		int i=0;
		// i ends as the index of the first character that overflows. Because the full text
		// overflowed, i is always less than the length.
		for (; i < text.length(); ++i) {
			int width = fm.charsWidth(textChars, 0, i+1);
			if (width > pwidth)
				break;
		}

		// Replace characters from i downwards with an ellipsis until the text fits
		for (int j=i; j >= 0; --j) {
			textChars[j] = '\u2026';
			int width = fm.charsWidth(textChars, 0, j+1);
			if (width <= pwidth) {
				return new String(textChars, 0, j+1);
			}
		}

		return "";
	}

	public static String escapeHTML(String text) {
		// & must be replaced first, or the & in the entities added after it would be escaped
		// again.
		text = text.replace("&", "&amp;");
		text = text.replace("<", "&lt;");
		text = text.replace(">", "&gt;");
		text = text.replace("\"", "&quot;");
		return text;
	}

	public static final int VALIDATE_HIDDEN = 1<<0;
	public static final int VALIDATE_DISABLED = 1<<1;

	public static boolean shouldValidateChild(Component child, int options) {
		// A child inside a JTabbedPane counts as visible even when its tab is hidden, so fields on
		// unselected tabs are still validated.
		return (test(options, VALIDATE_HIDDEN) || child.isVisible() || child.getParent() instanceof JTabbedPane)
			&& (test(options, VALIDATE_DISABLED) || child.isEnabled());
	}
	private static boolean test(int options, int option) {
		return (options & option) == option;
	}


	public static JButton newMediaBtn(String tooltip, String icon, ActionListener action) {
	    JButton btn = new JButton();
	    guiUtil.setMediaIcons(btn, icon);
	    btn.setToolTipText(tooltip);
		btn.addActionListener(action);
	    btn.setContentAreaFilled(false);
	    btn.setBorder(BorderFactory.createEmptyBorder());
	    btn.setFocusable(false); // Do not allow Enter | Space to trigger the button event.
	    return btn;
	}

	public static void setMediaIcons(JButton button, String icon) {
		button.setIcon(loadTeciIcon(icon + "Normal.png"));
	    button.setPressedIcon(loadTeciIcon(icon + "Pressed.png"));
	    button.setRolloverIcon(loadTeciIcon(icon + "Hot.png"));
	    button.setDisabledIcon(loadTeciIcon(icon + "Disabled.png"));
	}

	public static FileFilter toChooserFileFilter(java.io.FileFilter filter) {
		return new FileFilter() {

			public String getDescription() {
				return filter.toString();
			}

			public boolean accept(File f) {
				return filter.accept(f);
			}

		};
	}


	/**
	 * args alternate item, label. An odd count trips the assert only when assertions are enabled.
	 * Otherwise the last lookup runs past the end and throws ArrayIndexOutOfBoundsException.
	 */
	public static <T> guiComboBox<T> newCombo(T item1, String label1, Object ...args) {
		assert(args.length % 2 == 0);
		List<T> items = new ArrayList<T>();
		// Labels are keyed by item equals. Duplicate items keep the last label but still appear
		// twice in the list.
		Map<T, String> labels = new HashMap<T, String>();
		BiConsumer<T, String> add = (item2, label2) -> {
			items.add(item2);
			labels.put(item2, label2);
		};
		add.accept(item1, label1);
		for (int i=0; i < args.length; ) {
			@SuppressWarnings("unchecked")
			T item = (T)args[i++];
			String label = (String)args[i++];
			add.accept(item, label);
		}

		return guiUtil.newCombo(item2 -> new Pair<>(labels.get(item2), null), items);
	}

	public static <T> guiComboBox<T> newCombo(T item1, String label1, String tooltip1, Object ...args) {
		// args come in item, label, tooltip triples, and the first triple comes from the named
		// parameters.
		assert(args.length % 3 == 0);
		List<T> items = new ArrayList<T>();
		Map<T, Pair<String, String>> labels = new HashMap<T, Pair<String, String>>();
		TriConsumer<T, String, String> add = (item2, label2, tooltip2) -> {
			items.add(item2);
			labels.put(item2, new Pair<String, String>(label2, tooltip2));
		};
		add.accept(item1, label1, tooltip1);
		for (int i=0; i < args.length; ) {
			@SuppressWarnings("unchecked")
			T item = (T)args[i++];
			String label = (String)args[i++];
			String tooltip = (String)args[i++];
			add.accept(item, label, tooltip);
		}

		return guiUtil.newCombo(item2 -> labels.get(item2), items);
	}

	public static <T> guiComboBox<T> newCombo(Function<T, Pair<String, String>> formatter, @SuppressWarnings("unchecked") T ... items) {
		return guiUtil.newCombo(formatter, Arrays.asList(items));
	}

	public static <T> guiComboBox<T> newCombo(Function<T, Pair<String, String>> formatter, Collection<T> items) {
		guiComboBox<T> combo = new guiComboBox<>(items);
		combo.setRenderer(new DefaultListCellRenderer() {

			@Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
	            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
	            // The formatter must never return null, because desc is dereferenced straight
	            // away. Each render also sets the combo's own tooltip, so it follows whichever
	            // item was drawn last.
	            Pair<String, String> desc = formatter.apply((T)value);
				setText(desc.v1);
				if (desc.v2 == null || desc.v2.isEmpty()) {
					combo.setToolTipText(null);
					setToolTipText(null);
				} else {
					combo.setToolTipText(desc.v2);
					setToolTipText(desc.v2);
				}
	            return this;
            }

		});
		return combo;
	}


	public static <T> boolean canLoadPref(IPropertySet props, boolean onlyIfDefined, IPropertySet.Prop<T> prop) {
		return !onlyIfDefined || props.isDefined(prop);
	}


	public static void loadPref(IPropertySet props, boolean onlyIfDefined, guiCheckBox cb, IPropertySet.Prop<Boolean> prop) {
		if (canLoadPref(props, onlyIfDefined, prop)) {
			cb.setSelected(props.get(prop));
		}
	}

	public static <T> void loadPref(IPropertySet props, boolean onlyIfDefined, guiComboBox<T> cb, IPropertySet.Prop<T> prop) {
		if (canLoadPref(props, onlyIfDefined, prop)) {
			cb.setSelectedItem(props.get(prop));
		}
	}

	public static <T> void loadPref(IPropertySet props, boolean onlyIfDefined, ValueField<T> cb, IPropertySet.Prop<T> prop) {
		if (canLoadPref(props, onlyIfDefined, prop)) {
			cb.setValue(props.get(prop));
		}
	}



	/** Associates a keyboard shortcut with an action on a specific JComponent.
	 *  Uses WHEN_IN_FOCUSED_WINDOW.
	 *  Any old keyboard shortcut bound to the link is removed first.
	 *
	 * @param c             Component to link the shortcut to.
	 * @param ks            KeyStroke description (see {@link javax.swing.KeyStroke#getKeyStroke(String s)}.
	 *                      If null, the current binding is removed.
	 * @param link          Link name, same used as ActionMap/InputMap key.
	 * @param rawAction     Action to bind, or null to remove the binding.
	 */
	public static void keyboardShortcutSet(JComponent c, KeyStroke ks, Object link, Action rawAction) {
		// Register the action; the update wraps it if needed
		c.getActionMap().put(link, rawAction);
		keyboardShortcutUpdate(c, ks, link);
	}

	/** Updates a keyboard shortcut on a specific JComponent.
	 *
	 * @param c             Component to link the shortcut to.
	 * @param ks            KeyStroke description (see {@link javax.swing.KeyStroke#getKeyStroke(String s)}.
	 *                      If null, the current binding is removed.
	 * @param link          Link name, same used as ActionMap/InputMap key.
	 */
	public static void keyboardShortcutUpdate(JComponent c, KeyStroke ks, Object link) {
		// Clear old bindings
		InputMap compInputMap = c.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		// allKeys can return null on an empty map.
		if (compInputMap.allKeys() != null) {
			List<KeyStroke> oldKeyStrokes = Arrays.stream(compInputMap.allKeys())
				.filter(oldKeyStroke -> compInputMap.get(oldKeyStroke) == link)
				.collect(Collectors.toList());
			oldKeyStrokes.stream().forEach(oldKeyStroke -> compInputMap.remove(oldKeyStroke));
		}


		// Wrap the action so it is skipped while typing text
		if (ks != null && keyboardShortcutWrapperNeeded(ks)) {
			ActionMap compActionMap = c.getActionMap();
			Action currentAction = compActionMap.get(link);
			// The wrapper check keeps a repeated update from wrapping an action twice.
			if (currentAction != null && !(currentAction instanceof KeyboardShortcutActionWrapper)) {
				compActionMap.put(link, new KeyboardShortcutActionWrapper(currentAction));
			}
		}


		// Activate new binding
		if (ks != null) {
			compInputMap.put(ks, link);
		}
	}

	/**
	 * @return True if the action bound to the given keyboard shortcut must be wrapped so that it
	 * does not fire while a text component has focus.
	 * @param ks The new keyboard shortcut to consider; if null, no wrapper is needed.
	 */
	public static boolean keyboardShortcutWrapperNeeded(KeyStroke ks) {

		if (ks == null) {
			return false;
		}

		// Ctrl, Meta, Alt and Alt Graph down masks
		int safeToIgnoreBits = 1<<7 | 1<<8 | 1<<9 | 1<<13;

		if ((ks.getModifiers() & safeToIgnoreBits) != 0) {
			return false;
		}

		if (!Character.isBmpCodePoint(ks.getKeyCode()))
			return false;

		return true;
	}

	/**
	 * @return True if a wrapped keyboard shortcut should be ignored because a text component has focus.
	 * @param fm The focus manager to test.
	 */
	public static boolean keyboardShortcutWrapperShouldBlock(FocusManager fm) {

		return fm != null && fm.getFocusOwner() instanceof JTextComponent;
	}

	public static class KeyboardShortcutActionWrapper extends AbstractAction {
		// Wraps an action so it is skipped while a text component has focus.

		public final Action rawAction;
		public KeyboardShortcutActionWrapper(Action rawAction) {
			this.rawAction = rawAction;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// TODO: Rework to dependecy injection
			FocusManager fm = FocusManager.getCurrentManager();
			// The action is skipped whenever a text component owns focus, so plain-key shortcuts
			// do not steal typed characters.
			if (!keyboardShortcutWrapperShouldBlock(fm)) {
				rawAction.actionPerformed(e);
			}
		}
	}
}
