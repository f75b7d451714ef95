/*
 * Builds the Swing submenus through which a user sets the surface or the color held in a
 * DrawProps, plus an enum-cycling helper. Each menu entry is a BooleanAction that, once selected,
 * writes its value into the shared DrawProps and calls fireStateChanged so listeners redraw. The
 * color menu also ends in a "Choose..." item that opens a modal chooser and writes to the same
 * DrawProps key.
 */
package eltabex.mv.tools;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.JMenu;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.gui.MenuBuilder;
import eltabex.gui.PyroGuiUtil;
import eltabex.mv.gui.ColorUtil;
import eltabex.treeview.TVEntryPoints;
import eltabex.util.Util;

import melvotra.gui.BooleanAction;
import melvotra.gui.ColorIcon;
import melvotra.gui.colorscheme.ColorHistory;
import melvotra.gui.colorscheme.SimpleColorChooser;
import melvotra.gui.guiAction;
import melvotra.util.theUtil;

/**
 * Static methods for building tool menus, etc.
 */
public class ToolUtil {

    public static void addSurfSubmenu(
            final PyroMod domain,
            final DrawProps props,
            final Predicate<Surface> surfFilter,
            MenuBuilder builder) {

        // Only surfaces that pass surfFilter get an entry; an empty result still adds an empty
        // Surface submenu.
        Collection<Surface> surfs = theUtil.filter(domain.getSurfaceMgr().flatten(), surfFilter);

        List<Surface> sortedSurfs = Util.sort(surfs);

        List<BooleanAction> surfActions = new ArrayList<BooleanAction>();
        for (Surface surf : sortedSurfs)
            surfActions.add(new SurfaceAction(domain, props, surf));

        JMenu surfMenu = new JMenu(Intl.intl("Surface"));
        PyroGuiUtil.addMEMenuItems(surfMenu, surfActions);

        builder.add(surfMenu);
    }

    public static class SurfaceAction extends BooleanAction {
         private static final long serialVersionUID = 686439224217139673L;

        private final DrawProps d_props;
        private final Surface d_surf;

        public SurfaceAction(PyroMod domain, DrawProps props, Surface surf) {
            // The entry starts checked only when the DrawProps holds this exact Surface instance,
            // since the test is ==, not equals. Index 0 of the entry-point icons is the normal
            // icon and index 1 the disabled one.
            super(
                    surf.getName(),
                    props.get(DrawProps.SURFACE) == surf,
                    TVEntryPoints.ep(surf).getIcons(domain, surf)[0]);
            setDisabledIcon(TVEntryPoints.ep(surf).getIcons(domain, surf)[1]);

            d_surf = surf;
            d_props = props;
        }

        /**
         * Deselection does nothing, so when another entry is picked only that entry's selection
         * writes to the DrawProps.
         */
        protected void stateChanged() {
            if (isSelected()) {
                d_props.set(DrawProps.SURFACE, d_surf);

                d_props.fireStateChanged();
            }
        }
    }

    /**
     * Menu order is a no-color entry, then the current color, then up to historySize history
     * colors, then a separator and the chooser item.
     */
    public static void addColorSubmenu(PyroMod domain, final DrawProps props, MenuBuilder builder) {
        final int historySize = 5;

        JMenu colorMenu = new JMenu(Intl.intl("Color"));

        List<BooleanAction> colorActions = new ArrayList<BooleanAction>();

        // null action (color invisible and/or none)
        colorActions.add(new ColorAction(props, null));

        // add current color to list
        Color currColor = props.get(DrawProps.COLOR);
        if (currColor != null)
            colorActions.add(new ColorAction(props, currColor));

        // add history (minus current color)
        List<Color> history = new ArrayList<Color>(ColorHistory.get());
        // The current color is removed so it is not listed twice; List.remove drops only its first
        // occurrence.
        history.remove(currColor);
        int numColors = Math.min(history.size(), historySize);
        // Walks back from the end of the history list: with 8 entries and numColors 5, i runs 7,
        // 6, 5, 4, 3, so the last five entries appear with the final one first.
        for (int i = history.size() - 1; i >= history.size() - numColors; i--)
            colorActions.add(new ColorAction(props, history.get(i)));

        PyroGuiUtil.addMEMenuItems(colorMenu, colorActions);

        // add a 'choose...' item
        colorMenu.addSeparator();
        colorMenu.add(new ChooseColorAction(props));

        builder.add(colorMenu);
    }

    public static class ColorAction extends BooleanAction {
        private static final long serialVersionUID = 6873831908343298640L;

        private final DrawProps d_props;
        private final Color d_color;

        public ColorAction(DrawProps props, Color color) {
            // A null color gets no icon; any other color gets a 16 by 16 swatch. The entry starts
            // checked when its color matches the DrawProps color.
            super(ColorUtil.format(color),
                    theUtil.equal(props.get(DrawProps.COLOR), color),
                    (color != null ? new ColorIcon(color, 16, 16, 3) : null));

            d_props = props;
            d_color = color;
        }

        protected void stateChanged() {
            // As with surfaces, only selection writes the color, which may be null for the
            // no-color entry.
            if (isSelected()) {
                d_props.set(DrawProps.COLOR, d_color);

                d_props.fireStateChanged();
            }
        }
    }

    public static class ChooseColorAction extends guiAction {
        private static final long serialVersionUID = 2128157030543995315L;

        private final DrawProps d_props;

        public ChooseColorAction(DrawProps props) {
            super(Intl.intl("Choose..."));

            d_props = props;
        }

        public void actionPerformed(ActionEvent e) {
            // The dialog is parented to the application's active frame.
            SimpleColorChooser chooser = new SimpleColorChooser(EltaBex.getApp().getActiveFrame(), Intl.intl("Choose Color"), 0);

            // set current color as default
            Color defColor = d_props.get(DrawProps.COLOR);
            if (defColor != null)
                chooser.setColor(defColor);

            // Only a result of 1 from doModal writes the chosen color; any other result leaves the
            // DrawProps unchanged.
            if (chooser.doModal() == 1) {
                d_props.set(DrawProps.COLOR, chooser.getColor());
                d_props.fireStateChanged(); //in theory, only this property changed.
            }
        }
    }

    /**
     * Returns the value after currVal in the enumeration; if currVal
     * is the last item, returns the first item in the enumeration.
     */
    public static <T extends Enum<T>> T nextVal(T currVal) {
        T[] all = currVal.getDeclaringClass().getEnumConstants();
        // The modulo gives the wrap-around: in a three-constant enum, ordinal 2 yields (2 + 1) % 3
        // = 0, the first constant.
        return all[(currVal.ordinal() + 1) % all.length];
    }
}
