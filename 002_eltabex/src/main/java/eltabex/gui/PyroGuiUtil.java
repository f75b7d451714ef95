package eltabex.gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import eltabex.Intl;
import eltabex.domain.appearance.Material;
import eltabex.unitsystem.UnitSystem;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiUtil;
import melvotra.image.IImage;
import melvotra.scene3d.geom.MatChannel;
import melvotra.scene3d.geom.Texture;
import melvotra.units.UnitDouble;
import melvotra.util.Global;

/**
 * EltaBex's Swing helpers: the library's {@link guiUtil} plus the program's
 * icons, appearance (texture) swatches and a few dialog helpers.
 */
public class PyroGuiUtil extends guiUtil {

    /** the classpath folder of the program's icons */
    private static final String ICON_DIR = "eltabex/icons/";

    /** @return the program icon of the name (a blank icon when it is missing) */
    public static ImageIcon loadEltaBexIcon(String name) {
        return loadIcon(ICON_DIR + name);
    }

    /** @return the icon scaled to the given height (e.g. 8 for a small overlay badge) */
    public static ImageIcon loadEltaBexIcon(String name, int height) {
        return loadIcon(ICON_DIR + name, height);
    }

    /** @return the icon of a "new object" action */
    public static ImageIcon createNewObjIcon(String name) {
        return loadEltaBexIcon(name);
    }

    /** @return the value formatted in the unit the model shows the unit type in */
    public static String format(UnitDouble val, int unitType) {
        if (val == null)
            return "";
        org.jscience.physics.units.Unit unit = UnitSystem.getSource(unitType).getUnit();
        // The value is converted to the shown unit, then followed by a space and the unit.
        return Global.format(val.getValue(unit)) + " " + unit;
    }

    /** @return a label with a tool tip */
    public static guiLabel label(String text, String toolTip) {
        guiLabel lbl = new guiLabel(text);
        lbl.setToolTipText(toolTip);
        return lbl;
    }

    /** @return the text as an HTML label: newlines become line breaks */
    public static String encodeToHtmlLabel(String str) {
        // Null and empty text are returned unwrapped.
        if (str == null || str.isEmpty())
            return str;
        // "a\nb" gives "<html>a<br>b".
        return "<html>" + str.replace("\n", "<br>");
    }

    /**
     * Reports an invalid field: shows the message (when asked to warn) and puts
     * the focus in the field (when allowed to change the dialog).
     * @return false, for use as a validation result
     */
    public static boolean invalidateFld(Component parent, boolean showWarn, boolean allowModify, Component fld, String msg) {
        if (showWarn)
            guiDialog.showInvalidEntryMessage(parent, msg);
        if (allowModify)
            fld.requestFocusInWindow();
        return false;
    }

    /** @return the size a tabbed pane needs to show the largest of the tabs */
    public static Dimension determineMinimumTabbedPaneSize(Component... tabs) {
        int w = 0, h = 0;
        for (Component c : tabs) {
            if (c == null)
                continue;
            Dimension d = c.getPreferredSize();
            w = Math.max(w, d.width);
            h = Math.max(h, d.height);
        }
        // room for the tab row and the pane's border
        Dimension tabRow = new JTabbedPane().getPreferredSize();
        // The height has room for at least 30 px of tab row: tabs of 300x200 and 250x260 with a 25
        // px tab row give 310x300.
        return new Dimension(w + 10, h + Math.max(tabRow.height, 30) + 10);
    }

    /** Repacks the window holding the component, after its content changed size. */
    public static void pack(Component c) {
        // A component not yet in a window gets nothing packed.
        Window w = c instanceof Window ? (Window) c : SwingUtilities.getWindowAncestor(c);
        if (w != null)
            w.pack();
    }

    /**
     * Runs the supplier on the event thread and waits for its result (directly
     * when already on the event thread).
     */
    public static <T> T ui(Supplier<T> supplier) {
        // invokeAndWait may not be called on the event thread, so the supplier runs directly
        // there.
        if (SwingUtilities.isEventDispatchThread())
            return supplier.get();
        AtomicReference<T> result = new AtomicReference<>();
        try {
            SwingUtilities.invokeAndWait(() -> result.set(supplier.get()));
        } catch (InterruptedException e) {
            // When interrupted the result may not be set, and null is returned.
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException e) {
            // The supplier's own exception is rethrown unchecked in the caller's thread.
            throw new RuntimeException(e.getCause());
        }
        return result.get();
    }

    // ------------------------------------------------------------------ appearances

    /** @return the image, or null when there is none or it cannot be read */
    public static BufferedImage getBufferedImage(IImage image) {
        return image == null || !image.isValid() ? null : image.toBufferedImage();
    }

    /** @return the appearance's swatch: its diffuse texture, or its diffuse colour */
    private static BufferedImage swatch(Material mat, int width, int height) {
        // With alpha, so the null-material swatch in getIcons stays transparent.
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        Texture tex = mat.getAttributes().getTexture(MatChannel.DIFFUSE);
        // A texture whose image cannot be read falls back to the colour.
        BufferedImage texImg = tex != null ? getBufferedImage(tex.image) : null;
        if (texImg != null) {
            g.drawImage(texImg, 0, 0, width, height, null);
        } else {
            Color c = mat.getAttributes().getColor(MatChannel.DIFFUSE);
            g.setColor(c != null ? c : Color.WHITE);
            g.fillRect(0, 0, width, height);
        }
        g.setColor(Color.DARK_GRAY);
        // Drawn one pixel in, so the border lies inside the image.
        g.drawRect(0, 0, width - 1, height - 1);
        g.dispose();
        return img;
    }

    /**
     * @param colorOptions  drawing options of the swatch (not used: the swatch is the texture or colour)
     * @return the appearance's swatch icon, one per filter (normal, disabled)
     */
    public static Icon[] getIcons(Material mat, int width, int height, int colorOptions, ImageFilter... filters) {
        Icon[] icons = new Icon[filters.length];
        // Without a material each icon is a transparent image of the requested size.
        BufferedImage img = mat != null ? swatch(mat, width, height) : new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < filters.length; ++i) {
            Image filtered = img;
            if (filters[i] == ImageFilter.DISABLED)
                filtered = java.awt.Toolkit.getDefaultToolkit().createImage(
                        new java.awt.image.FilteredImageSource(img.getSource(), DISABLED_FILTER));
            icons[i] = new ImageIcon(filtered);
        }
        return icons;
    }

    /** Shows the appearance on the button: its name as tool tip (and as text without an appearance). */
    public static void initButton(AbstractButton btn, Material mat) {
        btn.setToolTipText(mat != null ? mat.getName() : null);
        // The text is cleared when a material is shown, so the swatch stands alone.
        btn.setText(mat != null ? "" : Intl.intl("<none>"));
    }

    /** Shows the appearance's swatch on the button, and its name as tool tip. */
    public static void initButton(AbstractButton btn, Material mat, int iconWidth, int iconHeight) {
        // icons[0] and icons[1] follow the order of the filters passed.
        Icon[] icons = getIcons(mat, iconWidth, iconHeight, 0, ImageFilter.NORMAL, ImageFilter.DISABLED);
        btn.setIcon(icons[0]);
        btn.setDisabledIcon(icons[1]);
        btn.setToolTipText(mat != null ? mat.getName() : null);
    }

    /** Paints the appearance's swatch over the component (a button showing an appearance). */
    public static void paintComponent(JComponent c, Graphics g, Material mat) {
        // Components under 8 px get nothing painted.
        if (mat == null || c.getWidth() < 8 || c.getHeight() < 8)
            return;
        int inset = 4;
        // Inset 4 px on every side: a 40x24 button gets a 32x16 swatch.
        BufferedImage img = swatch(mat, c.getWidth() - 2 * inset, c.getHeight() - 2 * inset);
        Graphics2D g2 = (Graphics2D) g;
        if (!c.isEnabled())
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
        g2.drawImage(img, inset, inset, null);
    }

    /** Shows actions in a list or combo box by their names and icons. */
    public static class ActionCellRenderer extends DefaultListCellRenderer {
        private static final long serialVersionUID = -2261108287931337214L;

        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            // Other values keep the default text from the base renderer.
            if (value instanceof Action) {
                Action a = (Action) value;
                setText((String) a.getValue(Action.NAME));
                setIcon((Icon) a.getValue(Action.SMALL_ICON));
            }
            return this;
        }
    }
}
