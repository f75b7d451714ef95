/*
 * Shows the model as FDS input text in a read-only upper pane and lets the user edit extra records
 * in a lower pane. Model events from the mediator only set dirty flags and call repaint; the text
 * is rebuilt inside paint, where the FDS 6 renderer streams each record through a writer into a
 * fresh styled document. While rendering, the code records which document range belongs to which
 * model object. Those ranges drive selection both ways: model selection is painted as highlighted
 * text, and caret or mouse selection in the text selects model objects. The flag
 * d_renderingRecords is shared by these paths so that none of them re-enters another.
 */
package eltabex.recordview;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.EltaBexColors;
import eltabex.domain.IPyroObject;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.actions.Actions;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSPrintRenderer;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.FDSRenderer;
import eltabex.io.fds.SyntaxMap;
import eltabex.io.fds.v6.renderers.FDS6Renderer;

import melvotra.gui.Utils;
import melvotra.gui.colorscheme.ColorChangedEvent;
import melvotra.gui.colorscheme.ColorChangedListener;
import melvotra.gui.colorscheme.ColorScheme;
import melvotra.gui.guiAction;
import melvotra.gui.guiPanel;
import melvotra.gui.guiToolBar;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IEventRecord;
import melvotra.util.theUtil;

/** Panel for showing FDS Records.
 */
public class RecordView extends guiPanel implements IEventObserver, ColorChangedListener {
    private static final long serialVersionUID = 5094944977612462311L;
    /**
     * Name under which the selection highlight style is stored in the record pane's document.
     */
    private static final String s_selStyle = "sel";

    private PyroMod d_mediator;
    private JTextPane d_unproc;
    private TextPane d_proc;
    private TextPaneWithLineNumbers d_lineNos;
    private JScrollPane d_procScroller; // scroll pane for processed records
    private JScrollPane d_unprocScroller; // scroll pane for unprocessed records
    private JSplitPane d_splitter;
    /**
     * Set by any edit to the additional-records pane; applied and cleared when that pane
     * permanently loses focus.
     */
    private boolean d_modified;
    /**
     * True when the record text must be re-rendered on the next paint; while it is set,
     * applyChanges does not push the additional records.
     */
    private boolean d_dirty;
    /**
     * True when the selection highlight must be recomputed on the next paint.
     */
    private boolean d_selDirty;
    /**
     * Re-entrancy guard shared by update, updateText, updateTextSel and updateModelSel, and
     * checked by the caret listener, so that caret moves made while rendering do not feed back
     * into the model selection.
     */
    private boolean d_renderingRecords = false;
    /**
     * Looks up each object's text range by identity; updateText rebuilds it as an IdentityHashMap.
     */
    private Map<IPyroObject,ObjDisp> d_displays;
    /**
     * Object ranges in document order, so sorted by start offset; getDisplayIndex binary-searches
     * it.
     */
    private ArrayList<ObjDisp> d_displayList;
    /**
     * Ranges currently highlighted as selected; clearSelection uses it to restyle only those
     * ranges.
     */
    private ArrayList<ObjDisp> d_selDisplays;

    /**
     * Styles of the current record document; createStyledDocument rebinds them on every call, so
     * they always belong to the newest document.
     */
    Style d_keyWordStyle;
    Style d_specCharStyle;
    Style d_referenceStyle;
    Style d_valueStyle;
    Style d_commentStyle;

    public RecordView(PyroMod mediator) {
        d_mediator = mediator;
        // Start empty and dirty so that the first paint renders the records and the selection.
        d_displays = Collections.emptyMap();
        d_displayList = new ArrayList<>(0);
        d_selDisplays = d_displayList;
        d_dirty=true;
        d_selDirty=true;
        d_mediator.getEvents().addObserver(this);

        // construct top panel
        guiPanel top = new guiPanel();
        top.setLayout(new BorderLayout());
        top.add(new JLabel(Intl.intl("Model Records (Read-Only)") + ":"), BorderLayout.NORTH);

        d_proc = new TextPane(createStyledDocument(), new SyntaxMap());
        d_proc.setEditable(false);
        // Caret moves in the record pane turn into a model selection later on the event queue, but
        // only when the user moved the caret, not the rendering code.
        d_proc.addCaretListener(e -> {
            if (d_renderingRecords) return;
            SwingUtilities.invokeLater(() -> updateModelSel());
        });
        d_proc.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                // A left press wipes the previous highlight before the caret listener builds the
                // new selection.
                if (e.getButton() != MouseEvent.BUTTON1) return;
                clearSelection();
            }
        });
        // directly add line numbers panel, methods will get directed to text pane
        d_lineNos = new TextPaneWithLineNumbers(d_proc);
        d_procScroller = new JScrollPane(d_lineNos);// top info panel
        d_procScroller.getViewport().setBackground(d_proc.getBackground());

        // With one notch toward the user (rotation -1), a 12 pt font becomes 13 pt; a notch away
        // makes it 11 pt.
        d_procScroller.addMouseWheelListener((e) -> {
            if (e.isControlDown()) {
                // Pressing ctrl and spinning the mouse wheel increases/decreases font size
                setTextSize(d_proc.getFont().getSize() - e.getWheelRotation());
            }
        });
        top.add(d_procScroller, BorderLayout.CENTER);

        // Construct bottom panel
        guiPanel bottom = new guiPanel();
        bottom.setLayout(new BorderLayout());
        bottom.add(new JLabel(Intl.intl("Additional Records:")), BorderLayout.NORTH);

        d_unproc = new UnprocessedPane();
        // Starts with the record pane's font; updateFontSizes later sets both panes to the same
        // font.
        d_unproc.setFont(d_proc.getFont());
        d_unproc.getDocument().addDocumentListener(new DocumentListener(){
            @Override
            public void insertUpdate(DocumentEvent de) {
                recsModified();
            }
            @Override
            public void removeUpdate(DocumentEvent de) {
                recsModified();
            }
            @Override
            public void changedUpdate(DocumentEvent de) {
                recsModified();
            }
            private void recsModified() {
                d_modified = true;
            }
        });
        d_unproc.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent fe) {}
            @Override
            public void focusLost(FocusEvent fe) {
                // Temporary focus losses are ignored, so edits are applied only when focus really
                // leaves the pane.
                if (d_modified && !fe.isTemporary()) {
                    applyChanges();
                    d_modified=false;
                }
            }
        });

        JPopupMenu unprocPopup = new JPopupMenu();
        // Each menu item wraps the pane's own editor action, found by its standard action-map key,
        // and gets a localized label.
        Consumer<UnprocAction> actionBuilder = action -> {
            JMenuItem menu = new JMenuItem(d_unproc.getActionMap().get(action.lookup()));
            menu.setText(action.display());
            unprocPopup.add(menu);
        };

        actionBuilder.accept(UnprocAction.CUT);
        actionBuilder.accept(UnprocAction.COPY);
        actionBuilder.accept(UnprocAction.PASTE);
        unprocPopup.addSeparator();
        actionBuilder.accept(UnprocAction.SELECTALL);
        d_unproc.setComponentPopupMenu(unprocPopup);

        d_unprocScroller = new JScrollPane(d_unproc); // bottom info panel
        bottom.add(d_unprocScroller, BorderLayout.CENTER);

        // construct split pane of the two panels
        d_splitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, top, bottom);
        setLayout(new BorderLayout());
        // The record pane gets three quarters of any extra height.
        d_splitter.setResizeWeight(0.75);
        updateFontSizes(null);

        // construct tool bar
        guiToolBar tools = new guiToolBar();
        tools.setFloatable(false);
        tools.add(new FontBiggerAction());
        tools.add(new FontSmallerAction());
        Utils.noToolBarFocus(tools);

        add(tools, BorderLayout.NORTH);
        add(d_splitter, BorderLayout.CENTER);

        // Remove action key accelerators from the model records panel.
        guiAction[] removeAccelActions = {Actions.getDeleteAction(), Actions.getPasteAction(),
                                          Actions.getCutAction(), Actions.getCopyAction()};
        for (guiAction removeAccelAction : removeAccelActions) {
            for (KeyStroke accel : removeAccelAction.getAccelerators()) {
                d_proc.getInputMap().put(accel, "none");
            }
        }
    }

    public TextPane getModelRecords() {
        return d_proc;
    }

    @Override
    public void colorChanged(ColorChangedEvent e) {
        updateColors();
        d_proc.updateSyntax();
    }

    /**
     * Builds the display font from baseFont, or on the first call from Consolas if installed,
     * falling back to the logical monospaced font. The size comes from the preference whenever the
     * application exists, and is 12 otherwise. Passing the current font keeps its family on later
     * calls. The font goes to both panes and to the line-number wrapper.
     */
    private void updateFontSizes(Font baseFont) {
        // Allow binding to a baseFont, to prevent Consolas changing to other monospace fonts on refresh
        // Should occur one time on RecordView creation
        float fontSize = 12f;

        // The app may not exist yet when RecordView is constructed
        EltaBex pySim = EltaBex.getApp();
        if (pySim != null) {
            fontSize = PyroPrefs.getFloat(PyroPrefs.RECORD_VIEW_FONTSIZE);
        }
        if (baseFont == null) {
            GraphicsEnvironment e = GraphicsEnvironment.getLocalGraphicsEnvironment();
            Font[] allFonts = e.getAllFonts();
            for (Font f : allFonts) {
                if (f.getFamily().equals("Consolas")) {
                    baseFont = f.deriveFont(Font.PLAIN, 12f);
                    break;
                }
            }
            if (baseFont == null) {
                baseFont = new Font("monospaced", Font.PLAIN, 12);
            }
        }
        Font displayFont = baseFont.deriveFont(fontSize);
        d_proc.setFont(displayFont);
        d_unproc.setFont(displayFont);
        d_lineNos.setFont(displayFont);
    }

    /**
     * Creates a new record document with named styles for each syntax class; syntax maps refer to
     * these names. SYMBOL_EMPTY has no attributes, so ranges tagged with it are drawn plain.
     */
    private StyledDocument createStyledDocument() {
        StyledDocument sdoc = new DefaultStyledDocument();
        d_keyWordStyle = sdoc.addStyle("SYMBOL_KEYWORD", null);
        d_specCharStyle = sdoc.addStyle("SYMBOL_SPECIAL", null);
        d_referenceStyle = sdoc.addStyle("SYMBOL_REFERENCE", null);
        d_valueStyle = sdoc.addStyle("SYMBOL_VALUE", null);
        d_commentStyle = sdoc.addStyle("SYMBOL_COMMENT", null);
        sdoc.addStyle("SYMBOL_EMPTY", null);
        updateStyles();
        return sdoc;
    }

    /**
     * Sets colors and weights on the style fields from the application's color scheme; changing a
     * style updates the text that already uses it.
     */
    private void updateStyles() {
        ColorScheme cs = EltaBex.getApp().getColorScheme();
        StyleConstants.setForeground(d_keyWordStyle, cs.getColor(EltaBexColors.FDS_KEYWORD_COLOR));
        StyleConstants.setBold(d_keyWordStyle, true);
        StyleConstants.setForeground(d_specCharStyle, cs.getColor(EltaBexColors.FDS_SPECIAL_COLOR));
        StyleConstants.setBold(d_specCharStyle, true);
        StyleConstants.setForeground(d_referenceStyle, cs.getColor(EltaBexColors.FDS_REFERENCE_COLOR));
        StyleConstants.setBold(d_referenceStyle, true);
        StyleConstants.setForeground(d_valueStyle, cs.getColor(EltaBexColors.FDS_VALUE_COLOR));
        StyleConstants.setForeground(d_commentStyle, cs.getColor(EltaBexColors.FDS_COMMENT_COLOR));
        StyleConstants.setItalic(d_commentStyle, true);
    }

    private void updateColors() {
        updateStyles();
        if (d_proc != null) {
            d_proc.updateColors();
        }
    }

    /**
     * Puts the record pane next to a painted line-number column, and passes the Scrollable queries
     * on to the pane so that the scroll pane treats the pair as one text view. A unit or block
     * scroll moves exactly one text line.
     */
    private static class TextPaneWithLineNumbers extends guiPanel implements Scrollable {
        private static final long serialVersionUID = 4399351684684845435L;
        private static Color COLOR_FG = new Color(127, 127, 127);
        private static Color COLOR_BG = new Color(237, 237, 237);
        private TextPane d_textPane;
        private JComponent d_rowHeader;
        public TextPaneWithLineNumbers(TextPane textPane) {
            d_textPane = textPane;
            setLayout(new BorderLayout());
            add(d_textPane, BorderLayout.CENTER);

            d_rowHeader = new JComponent() {
                private static final long serialVersionUID = -1527734596283354023L;
                @Override
                public void paintComponent(Graphics g) {
                    super.paintComponent(g);
                    // Numbers are right-aligned against rightWall, margin pixels from the right
                    // edge, with their baseline one pixel above the bottom of the row.
                    Rectangle headerBounds = getBounds();
                    Rectangle clip = g.getClipBounds();
                    FontMetrics fm = g.getFontMetrics();
                    int margin = 4;
                    int rightWall = headerBounds.width - margin;
                    int reqWidth = 2*margin;
                    int rowHt = fm.getHeight();

                    g.setColor(COLOR_FG);
                    int row0_start = Math.min(rowHt, clip.y / rowHt);
                    // Paints only the rows that the clip covers; for example, a clip at y 300 with
                    // height 150 and 15-pixel rows ends at row 31.
                    int row0_end = (clip.y + clip.height) / rowHt + 1;
                    for (int row0 = row0_start; row0 <= row0_end; row0++) {
                        String rowStr = Integer.toString(row0);
                        Rectangle2D rowStrBounds = fm.getStringBounds(rowStr, g);
                        reqWidth = Math.max(reqWidth, margin + (int)rowStrBounds.getWidth() + margin);
                        int x = rightWall - (int)rowStrBounds.getWidth();
                        int y = row0 * rowHt - 1;
                        g.drawString(rowStr, x, y);
                    }
                    // The column only widens: if a number needs more than the current preferred
                    // width plus margins, that width is stored and layout runs again.
                    if (getPreferredSize().width < reqWidth) {
                        d_rowHeader.setPreferredSize(new Dimension(reqWidth, 1));
                        d_rowHeader.revalidate();
                    }
                }
            };
            d_rowHeader.setFont(d_textPane.getFont());
            setBackground(COLOR_BG);
            setOpaque(true);
            d_rowHeader.setPreferredSize(new Dimension(40, 1));
            add(d_rowHeader, BorderLayout.WEST);
        }
        @Override
        public void setFont(Font f) {
            super.setFont(f);
            if (d_rowHeader != null) {
                d_rowHeader.setFont(f);
            }
            if (d_textPane != null) {
                d_textPane.setFont(f);
            }
        }
        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return d_textPane.getPreferredScrollableViewportSize();
        }
        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            return d_textPane.getFontMetrics(d_textPane.getFont()).getHeight();
        }
        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            return d_textPane.getFontMetrics(d_textPane.getFont()).getHeight();
        }
        @Override
        public boolean getScrollableTracksViewportWidth() {
            return d_textPane.getScrollableTracksViewportWidth();
        }
        @Override
        public boolean getScrollableTracksViewportHeight() {
            return d_textPane.getScrollableTracksViewportHeight();
        }
    }

    /**
     * Record display pane that keeps a SyntaxMap of end offsets to style names, so that syntax
     * styling can be reapplied after selection highlighting has overwritten it.
     */
    private class TextPane extends JTextPane {
        private static final long serialVersionUID = 4686426398407311194L;

        private SyntaxMap d_sMap = null;

        public TextPane(StyledDocument doc, SyntaxMap sMap) {
            super(doc);
            d_sMap = sMap;
            updateColors();
        }

        public void setSyntaxHighlighting(SyntaxMap smap) {
            d_sMap = smap;
        }

        public SyntaxMap getSyntaxMap() {
            return d_sMap;
        }

        /**
         * Uses the scheme's selection colors for the caret selection, matching the highlight
         * style.
         */
        public void updateColors() {
            ColorScheme colors = EltaBex.getApp().getColorScheme();
            setSelectionColor(colors.getColor(EltaBexColors.FDS_SEL_COLOR));
            setSelectedTextColor(colors.getColor(EltaBexColors.FDS_SEL_TEXT_COLOR));
        }

        public void paintComponent(Graphics g) {
            Graphics2D g2d = (Graphics2D)g;
            RenderingHints rh =
                new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING,
                                   RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2d.setRenderingHints(rh);
            super.paintComponent(g);
        }

        /**
         * A right press is consumed here and never reaches the default caret handling. The caret
         * moves only when the press falls outside any selected object, so right-clicking a
         * selection keeps it.
         */
        protected void processMouseEvent(MouseEvent e) {
            if (e.getButton() == MouseEvent.BUTTON3) { // right mouse
                if (e.getID() != MouseEvent.MOUSE_PRESSED) return; // do nothing
                int newcaret = viewToModel(e.getPoint());

                // if the right mouse was pressed outside a selection,
                // move the caret to the pressed point
                ObjDisp disp = getDisplay(newcaret);
                if (disp==null || !d_mediator.getSelectionModel().isSelected(disp.obj)) {
                    d_proc.setCaretPosition(newcaret);
                }

                // The caret move has already queued updateModelSel on the event queue, and this
                // runnable is queued after it, so the menu is built from the updated selection.
                SwingUtilities.invokeLater(()-> {
                    JPopupMenu popup = Actions.getContextMenu(d_mediator.getSelectionModel().getSelection());
                    if (popup!=null) {
                        popup.show(this, e.getX(), e.getY());
                    }
                });
                return;
            }
            super.processMouseEvent(e);
        }

        public void clearSyntax() {
            d_sMap.clearSyntax();
        }

        /**
         * Reporting false makes the pane keep its preferred width, so long record lines scroll
         * horizontally instead of wrapping.
         */
        @Override
        public boolean getScrollableTracksViewportWidth() {
            return false;
        }

        public void updateSyntax() {
            updateSyntax(d_sMap.getMap(), 0);
        }

        public void updateSyntax(int begin, int end) {
            // This keeps the syntax entries whose keys fall in [begin, end], plus the first key
            // past end that closes the last range, and sorts them so
            // the ranges are applied in order. The LinkedHashMap keeps that order, and duplicate
            // keys cannot occur because they come from a map.
            int stop = d_sMap.getMap().keySet().stream()
                .filter(k -> k > end)
                .min(Integer::compare)
                .orElse(end);
            Map<Integer, String> filteredMap = d_sMap.getMap().entrySet()
                .stream()
                .filter(p -> p.getKey() >= begin && p.getKey() <= stop)
                .sorted((p1, p2) -> Integer.compare(p1.getKey(), p2.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey,
                                          Map.Entry::getValue,
                                          (e1, e2) -> e1,
                                          LinkedHashMap::new));
            updateSyntax(filteredMap, begin);
        }

        /**
         * Each entry styles the text from the previous key up to its own key, so a key marks where
         * a run ends. For example, entries 10 to keyword and 14 to value with beginIx 0 style
         * offsets 0 to 9 as keyword and 10 to 13 as value. Replacing the attributes also removes
         * the selection highlight.
         */
        public void updateSyntax(Map<Integer, String> filteredColl, int beginIx) {
            StyledDocument doc = d_proc.getStyledDocument();
            int prevIx = beginIx;
            for (Map.Entry<Integer, String> entr : filteredColl.entrySet()) {
                doc.setCharacterAttributes(prevIx, entr.getKey() - prevIx, doc.getStyle(entr.getValue()), true);
                prevIx = entr.getKey();
            }
        }
    }

    public boolean isModified() {
        return d_modified;
    }

    public void setModified(boolean modified) {
        d_modified = modified;
    }

    /**
     * Pushes the additional-records text to the mediator, unless a re-render is pending.
     */
    public void applyChanges() {
        if (!d_dirty) {
            d_mediator.setUnprocessedRecords(d_unproc.getText());
        }
    }

    @Override
    public void paint(Graphics g) {
        updateText(true);
        updateTextSel();
        super.paint(g);
    }

    public void update(Events events) {
        if (d_renderingRecords) return;
        d_renderingRecords=true;
        boolean changed = false;
        boolean updateSel = false;
        // Any of these mediator changes means the generated text may differ.
        IEventRecord<PyroMod> pevts = events.getEvents(PyroMod.class);
        changed |=
            pevts.containsChange(PyroMod.EVT_MODEL_CHANGED)        ||
            pevts.containsChange(PyroMod.EVT_UNPROC_RECS_CHANGED)  ||
            pevts.containsChange(PyroMod.EVT_FDS_EVAC_CHANGED)     ||
            pevts.containsChange(PyroMod.EVT_RAST_PROPS)           ||
            pevts.containsChange(PyroMod.EVT_PREFS_CHANGED)        ||
            pevts.containsChange(PyroMod.EVT_FILENAME_CHANGED);

        // do we need to update the model records panel's selection
        IEventRecord<Object> oevts = events.getEvents(Object.class, PyroMod.class);
        updateSel |= oevts.isModified();
        // Object changes alter the text unless they are only selection changes; with only EVT_SEL
        // changes, just the highlight is redone.
        changed |= oevts.isModified() &&
            (!oevts.areChangesOnly() || !oevts.areChangesExclusiveTo(PyroMod.EVT_SEL));

        if (changed && pevts.containsChange(PyroMod.EVT_PREFS_CHANGED)) {
            updateFontSizes(d_proc.getFont()); // font size pref may have changed
        }

        d_dirty |= changed;
        // A re-render replaces the document and so loses the highlight; that is why changed also
        // marks the selection dirty.
        d_selDirty |= changed | updateSel;
        if (d_dirty) {
            clearCache();
        }
        repaint();
        d_renderingRecords=false;
    }

    /**
     * Drops the cached ranges and shows an empty document until the next paint renders again. A
     * garbage collection is queued only when something was actually released.
     */
    private void clearCache() {
        boolean modified = d_displayList.size()>0 || d_proc.getDocument().getLength()>0;
        d_displayList = new ArrayList<>(0);
        d_selDisplays = d_displayList;
        d_displays = Collections.emptyMap();
        d_proc.setDocument(createStyledDocument());
        if (modified) {
            SwingUtilities.invokeLater(()->System.gc());
        }
    }

    private void updateText(boolean updateUnproc) {
        if (d_renderingRecords) return;
        if (!d_dirty) return;

        d_renderingRecords=true;
        d_displayList = new ArrayList<>();
        d_displays = new IdentityHashMap<>();

        // refresh document, then put scroller back to where it was
        int pos = d_procScroller.getVerticalScrollBar().getValue();

        // Always renders with the FDS 6 renderer
        FDS6Renderer writer = (FDS6Renderer)FDS.newRenderer(d_mediator, EltaBex.getApp().getFDSRenderProps(),
                FDSRenderer.RENDER_ORIGIN.DEFAULT);
        SyntaxMap sMap = d_proc.getSyntaxMap();
        sMap.clearSyntax();
        StyledDocument sdoc = createStyledDocument();
        Renderer render = new Renderer(writer.getProps(), sdoc, sMap);

        // use the .fds file name
        String filename = EltaBex.getApp().getFilename();
        // Derives an .fds name for the renderer: null gives untitled.fds, model.pyro gives
        // model.fds, and model gives model.fds.
        if (filename == null) {
            filename = "untitled.fds";
        }
        else if (!filename.endsWith(".fds")) {
            int idx = filename.lastIndexOf(".");
            if (idx==-1) {
                idx = filename.length();
            }
            filename = filename.substring(0, idx) + ".fds";
        }
        FDSRenderer.Filenames fns = new FDSRenderer.Filenames(new File(filename));

        Collection<IPyroObject> allObjs = writer.collectPyroObjects();
        FDSRenderer.Prep fobjs = writer.prepareObjs(allObjs, PyroPrefs.getBoolean(PyroPrefs.RESULTS_WRITEPYROGEOM),
                                                    d_mediator.getUnprocessedRecords());
        try {
            writer.renderFileForVersion(fns, fobjs.objs, fobjs.deps, render, Collections.emptyMap());
        }
        catch (IOException e) {
            // A rendering failure is only printed; the text rendered so far is still shown and the
            // dirty flag is still cleared.
            e.printStackTrace();
        }
        d_displayList.trimToSize();
        d_proc.setDocument(sdoc);
        SwingUtilities.invokeLater(()->d_procScroller.getVerticalScrollBar().setValue(pos));
        if (updateUnproc) {
            d_unproc.setText(d_mediator.getUnprocessedRecords());
        }

        d_dirty=false;
        d_renderingRecords=false;
    }

    /**
     * Created once per pane and cached by name, so its colors come from the scheme as it was at
     * creation.
     */
    private static Style getSelectionStyle(JTextPane tp) {
        Style selStyle = tp.getStyle(s_selStyle);
        if (selStyle==null) {
            // create selection style (if needed)
            selStyle = tp.addStyle(s_selStyle, null);
            StyleConstants.setBackground(selStyle, EltaBex.getApp().getColorScheme().getColor(EltaBexColors.FDS_SEL_COLOR));
            StyleConstants.setForeground(selStyle, EltaBex.getApp().getColorScheme().getColor(EltaBexColors.FDS_SEL_TEXT_COLOR));
        }
        return selStyle;
    }

    public void clearSelection() {
        // With integer math, 100 ranges give a threshold of 75: clearing 76 or more selected
        // ranges reapplies the whole syntax map, while fewer restyle each selected range.
        if (d_selDisplays.size() > d_displayList.size()*3/4) {
            // just clear all if "most" of the selection is being cleared
            d_proc.updateSyntax();
        }
        else {
            // clear the selection only
            for (ObjDisp disp: d_selDisplays) {
                d_proc.updateSyntax(disp.i1, disp.i2);
            }
        }
    }

    public void select(int begin, int end) {
        Style selStyle = getSelectionStyle(d_proc);
        select(selStyle, begin, end);
    }

    /**
     * Selects the range through the caret, then styles the selected text with the highlight,
     * replacing its attributes.
     */
    private void select(Style selStyle, int begin, int end) {
        d_proc.setCaretPosition(begin);
        d_proc.moveCaretPosition(end);
        d_proc.setCharacterAttributes(selStyle, true);
    }

    private void updateTextSel() {
        if (d_renderingRecords) return;
        if (!d_selDirty) return;

        d_renderingRecords=true;
        // Objects selected in the model but not present in the text are skipped.
        Collection<IPyroObject> sel =
            d_mediator.getSelectionModel().flatten(IPyroObject.class);
        Style selStyle = getSelectionStyle(d_proc);
        int oldCaret = d_proc.getCaretPosition();
        clearSelection();
        d_selDisplays = new ArrayList<>();
        for (Object obj : sel) {
            ObjDisp disp = d_displays.get(obj);
            if (disp == null) continue;
            select(selStyle, disp.i1, disp.i2);
            d_selDisplays.add(disp);
        }
        d_selDisplays.trimToSize();

        // move caret to first selection iff there is a selection
        if (d_selDisplays.size() > 0) {
            ObjDisp firstSel = d_selDisplays.get(0);
            d_proc.setCaretPosition(firstSel.i1);
            d_proc.moveCaretPosition(firstSel.i2);
        }
        else {
            d_proc.setCaretPosition(oldCaret);
            d_proc.moveCaretPosition(oldCaret);
        }

        d_selDirty=false;
        d_renderingRecords=false;
    }

    /**
     * Replaces the model selection with every object whose text range overlaps the caret
     * selection. The changes are made between pauseUpdates and resumeUpdates, and the guard keeps
     * any resulting update call from re-rendering in the middle.
     */
    private void updateModelSel() {
        if (d_renderingRecords) return;
        d_renderingRecords=true;
        d_mediator.pauseUpdates();
        d_mediator.getSelectionModel().clearSelection();

        int start = d_proc.getSelectionStart();
        int end = d_proc.getSelectionEnd();
        // only select when there is a selection and cached objects to select
        if (end >= start && !d_displayList.isEmpty()) {
            int beginix = getDisplayIndex(start);
            int endix = getDisplayIndex(end);
            for (int m=beginix; m<=endix; m++) {
                ObjDisp disp = d_displayList.get(m);
                // Ranges are inclusive, so a plain caret on an object's first or last character
                // still selects it.
                if (start <= disp.i2 && end >= disp.i1) {
                    d_mediator.getSelectionModel().select(disp.obj);
                }
            }
        }
        if (start==end) {
            d_renderingRecords=false;
            d_mediator.resumeUpdates();
            return;
        }
        d_mediator.resumeUpdates();
        d_renderingRecords=false;
    }

    /**
     * Returns the index of the last range that starts at or before cursor, or 0 when cursor comes
     * before them all. The search compares start offsets only. For example, with starts 0, 50 and
     * 120 and cursor 70, the insertion point is 2, and stepping back gives index 1, the range
     * starting at 50.
     */
    private int getDisplayIndex(int cursor) {
        ObjDisp tdisp = new ObjDisp(null, cursor, cursor, null);
        int ix = theUtil.binarySearch(d_displayList, tdisp, new Comparator<ObjDisp>() {
                @Override
                public int compare(ObjDisp o1, ObjDisp o2) {
                    return o1.i1-o2.i1;
                }
            });
        // on a miss, convert the insertion point, then step back to the preceding element
        if (ix<0) ix = -1-ix;
        if (ix>0) --ix;
        return ix;
    }

    /**
     * Returns the range that actually contains the offset, or null when the offset falls between
     * ranges.
     */
    private ObjDisp getDisplay(int caretpos) {
        int ix = getDisplayIndex(caretpos);
        if (ix>=0 && ix<d_displayList.size()) {
            ObjDisp disp = d_displayList.get(ix);
            return (caretpos >= disp.i1 && caretpos <=  disp.i2 ? disp : null);
        }
        return null;
    }

    /**
     * Print renderer whose output goes into the record document. For each record it notes the
     * document range owned by its source object and copies the record's syntax runs into the
     * document and into the document-wide syntax map.
     */
    @SuppressWarnings("serial")
	private class Renderer extends FDSPrintRenderer {
        private final StyledDocument d_doc; // not owned
        private IPyroObject d_prev = null; // used to determine whether to extend the existing ObjDisp
        private final SyntaxMap d_sMap; // not owned
        private int d_syntaxCounter; // Keeps track of how many obstructions/holes
                                     // have been processed for syntax highlighting.

        public Renderer(FDSRenderProps props, StyledDocument doc, SyntaxMap sMap) {
            super(new PrintWriter(new DocWriter(doc)), props);
            d_doc = doc;
            d_sMap = sMap;
            d_syntaxCounter = 0;
        }

        private int size() {
            return d_doc.getLength();
        }

        @Override
        public void render(FDSRenderRecord rec, IPyroObject src) {
            // Document length before and after the record gives its range; text still held in the
            // writer's buffer is not counted.
            int begin = size();
            // Start syntax rendering
            SyntaxMap objSynMap = renderWithSyntax(rec, src);
            // End syntax rendering
            int end = size();

            // support for blank syntax
            d_sMap.put(begin, "SYMBOL_EMPTY");

            // support for records linked to objects
            if (src!=null && src.getDomain()!=null) {
                if (end>begin) --end; // back up one character for the '\n' char at end of record

                // create a new line-range for an object seen for the first time,
                // or extend the existing one if it directly follows the previous record of the same object
                ObjDisp disp = d_displays.get(src);
                // A later record of the same object that does not follow directly leaves the first
                // range unchanged; only consecutive records extend it.
                if (disp==null) {
                    disp = new ObjDisp(src, begin, end, rec);
                    d_displays.put(src, disp);
                    d_displayList.add(disp); // for binary search to work, d_displayList must be sorted
                }
                else if (src==d_prev) {
                    // increase the ending offset
                    disp.append(begin, end);
                }
            }
            d_prev = src;

            // Add syntax highlighting to document if appropriate.
            boolean syntaxHiFlag = true;
            int syntaxHiObstHoleLimit = 4000;
            EltaBex pySim = EltaBex.getApp();
            if (pySim != null) {
                syntaxHiFlag = PyroPrefs.getBoolean(PyroPrefs.SYNTAX_HIGHLIGHT_ENABLE);
                syntaxHiObstHoleLimit = PyroPrefs.getInt(PyroPrefs.SYNTAX_HIGHLIGHT_OBSTHOLELIMIT);
            }
            boolean syntaxHiBypassFlag = false;
            // Each OBST or HOLE record counts toward the limit. With the default of 4000, the
            // 4001st and later ones are not styled, while other record types still are.
            if (rec.getType().equals("OBST")
                || rec.getType().equals("HOLE")) {
                d_syntaxCounter++;
                syntaxHiBypassFlag = syntaxHiObstHoleLimit < d_syntaxCounter;
            }

            if (syntaxHiFlag && !syntaxHiBypassFlag && objSynMap != null) {
                // Get each InnerMap and add to overall SyntaxMap for the document
                Iterator<Map.Entry<Integer, String>> iter = objSynMap.getMap().entrySet().iterator();
                // Keys in the record's own map are relative to its start, so each key is shifted
                // by the current index of the document map before it is applied.
                int beginningIx = d_sMap.getCurrIx();
                // For the first position, just want to use the Beginning Index
                int prevIx = beginningIx;
                while(iter.hasNext()) {
                    Map.Entry<Integer, String> entr = iter.next();
                    d_doc.setCharacterAttributes(prevIx, (entr.getKey() + beginningIx) - prevIx,
                                                 d_proc.getStyle(entr.getValue()), true);
                    prevIx = beginningIx + entr.getKey();
                }

                // Merge into the document-wide syntax map
                d_sMap.mergeSyntaxToRoot(objSynMap);
            }
        } //render end

        // Implementation for FDS Renderers
        public SyntaxMap renderWithSyntax(FDSRenderRecord rec, IPyroObject src) { /* src is not used */
            // Returns the record's own syntax runs, or null, in which case render skips styling.
            return rec.renderRecord(d_writer, props(), d_fieldRenderer);
        } //renderWithSyntax end
    }

    /**
     * Writer that moves text into the document one line at a time, appending at the end with no
     * attributes.
     */
    private static class DocWriter extends Writer {
        private final StyledDocument d_doc;
        private final StringBuilder d_buffer;
        public DocWriter(StyledDocument doc) {
            d_doc = doc;
            d_buffer = new StringBuilder();
        }

        @Override
        public void close() throws IOException {
            // do nothing
        }

        @Override
        public void flush() throws IOException {
            // do nothing
        }

        public int size() {
            return d_doc.getLength() + d_buffer.length();
        }

        @Override
        public void write(char[] cbuf, int off, int len) throws IOException
        {
            write(new String(cbuf, off, len));
        }

        @Override
        public void write(String str) throws IOException
        {
            // Fill the buffer up to each end of line char and insert it into the document there.
            // Text after the last end of line char stays in the buffer.
            int off=0;
            // Each chunk runs from the previous newline up to the next one, and the unfinished
            // tail stays buffered. For example, a\nb\n inserts a, then \nb, and keeps the final \n
            // in the buffer for the next write.
            for (int endlix = str.indexOf('\n'); endlix>=0 && endlix<str.length(); endlix = str.indexOf('\n', endlix+1)) {
                d_buffer.append(str, off, endlix);
                try {
                    d_doc.insertString(d_doc.getLength(), d_buffer.toString(), null);
                }
                catch (BadLocationException e) {
                    // Inserting at the current length is always a valid offset, so this branch is
                    // not expected to run.
                    assert false;
                }
                d_buffer.setLength(0);
                off = endlix;
            }
            d_buffer.append(str, off, str.length());
        }
    }


    /**
     * Inclusive start and end document offsets of one model object's text, kept with the object
     * and its first record.
     */
    private static class ObjDisp
    {
        public final IPyroObject obj;
        public int i1;
        public int i2;
        public final FDSRenderRecord rec;

        public ObjDisp(IPyroObject obj, int i1, int i2, FDSRenderRecord rec)
        {
            this.obj = obj;
            this.i1 = i1;
            this.i2 = i2;
            this.rec = rec;
        }

        /**
         * Only the end moves; the start of the first record is kept.
         */
        public void append(int i1, int i2)
        {
            this.i2 = i2;
        }
    }


    /**
     * Pairs each popup label with the key of the editor action it invokes.
     */
    private static enum UnprocAction {
        CUT(Intl.intl("Cut"), "cut-to-clipboard"),
        COPY(Intl.intl("Copy"), "copy-to-clipboard"),
        PASTE(Intl.intl("Paste"), "paste-from-clipboard"),
        SELECTALL(Intl.intl("Select All"), "select-all");

        private final String displayStr;
        private final String lookupStr;
        private UnprocAction(String displayStr, String lookupStr){
            this.displayStr = displayStr;
            this.lookupStr = lookupStr;
        }
        public String display(){
            return displayStr;
        }
        public String lookup(){
            return lookupStr;
        }
    }

    private final guiAction FontBiggerAction = new FontBiggerAction();
    private final guiAction FontSmallerAction = new FontSmallerAction();

    private class FontBiggerAction extends guiAction {
        private static final long serialVersionUID = 2157730166712308476L;

        public FontBiggerAction() {
            super(Intl.intl("Font Size Increase"), PyroGuiUtil.loadEltaBexIcon("font-bigger.png", 16));
            putValue(SHORT_DESCRIPTION, Intl.intl("Font Size Increase"));
        }
        public void actionPerformed(ActionEvent e) {
            setTextSize(d_proc.getFont().getSize() + 1);
        }
    }

    private class FontSmallerAction extends guiAction {
        private static final long serialVersionUID = 661777269162981666L;

        public FontSmallerAction() {
            super(Intl.intl("Font Size Decrease"), PyroGuiUtil.loadEltaBexIcon("font-smaller.png", 16));
            putValue(SHORT_DESCRIPTION, Intl.intl("Font Size Decrease"));
        }
        public void actionPerformed(ActionEvent e) {
            setTextSize(d_proc.getFont().getSize() - 1);
        }
    }

    /**
     * Clamps the size to 1 through 36 (for example, 37 becomes 36), stores it as the preference,
     * then rebuilds the fonts from it, keeping the current family.
     */
    private void setTextSize(float newSize) {
        if (newSize < 1)
            newSize = 1;

        if (newSize > 36)
            newSize = 36;

        try {
            PyroPrefs.set(PyroPrefs.RECORD_VIEW_FONTSIZE, newSize, true);
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        updateFontSizes(d_proc.getFont());
    }

    /**
     * Editable pane that takes focus on every mouse event, so that a later loss of focus triggers
     * the apply in the focus listener.
     */
    private static class UnprocessedPane extends JTextPane {
        private static final long serialVersionUID = 1L;

        public UnprocessedPane() {
            createMouseListener();
        }

        public UnprocessedPane(StyledDocument style) {
            super(style);
            createMouseListener();
        }

        private void createMouseListener(){
            // request focus on every mouse press, release and click
            this.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    requestFocusInWindow();
                }
                @Override
                public void mouseReleased(MouseEvent e) {
                    requestFocusInWindow();
                }
                @Override
                public void mouseClicked(MouseEvent e) {
                    requestFocusInWindow();
                }
            });
        }
    }
}
