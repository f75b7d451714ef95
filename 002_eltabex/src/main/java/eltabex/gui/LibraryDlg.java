/*
 * Lets the user move domain objects between the open model and a separate library model, which is
 * read from and written to FDS files, one category at a time. A static registry maps each object
 * class to a retriever that gives the category's label, its container in a given model and an
 * optional filter. The category combo box picks the retriever that fills both lists. Arrow buttons
 * transfer the selected objects through Actions.doTransfer, and delete buttons and the Delete key
 * run delete tasks; after each change the affected list is reloaded and the touched objects are
 * selected again. The library path is reopened at construction and stored in preferences on hide,
 * and d_libUnsaved makes replacing, creating or hiding the library prompt to save first.
 */
package eltabex.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JViewport;
import javax.swing.ListModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.domain.Composite;
import eltabex.domain.ExSpec;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.devices.detectors.SmokeLinkModel;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.particle.Particle;
import eltabex.domain.reaction.Reaction;
import eltabex.gui.actions.Actions;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSParseResult;
import eltabex.io.fds.FDSParser;
import eltabex.util.ANameSorter;
import eltabex.util.Util;

import melvotra.gui.Application;
import melvotra.gui.GridBagUtil;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiFileChooser;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.io.ExampleFileFilter;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Task;
import melvotra.util.theUtil;

public class LibraryDlg extends guiDialog {

    private static final long serialVersionUID = 6394989489998116704L;

    /**
     * Registry of categories keyed by object class, so a later registration for the same class
     * replaces the earlier one. The constructor looks a default category up here by class. Its
     * values, sorted by description, become the combo box items, and saveLibrary walks all of them
     * to export every category.
     */
    private static final Map<Class<? extends IPyroObject>, IMgrRetriever<? extends IPyroObject>> s_retrievers = new HashMap<Class<? extends IPyroObject>, IMgrRetriever<? extends IPyroObject>>();

    static {
        // Nine categories are registered, each with a distinct class; each anonymous subclass only
        // supplies the category's container in a given model.
        registerRetriever(new AMgrRetriever<Material>(Intl.intl("Materials"), Material.class) {
            @Override
            public Composite<Material> getManager(PyroMod model) {
                return model.getMaterialMgr();
            }
        });

        // Leaves out surfaces for which isPredefined is true, so they are neither listed nor
        // exported with the library.
        Predicate<Surface> surfFilter = new Predicate<Surface>() {
            @Override
            public boolean test(Surface surface) {
                return !surface.isPredefined();
            }
        };
        registerRetriever(new AMgrRetriever<Surface>(Intl.intl("Surfaces"), Surface.class, surfFilter) {
            @Override
            public Composite<Surface> getManager(PyroMod model) {
                return model.getSurfaceMgr();
            }
        });

        registerRetriever(new AMgrRetriever<Reaction>(Intl.intl("Gas-phase Reactions"), Reaction.class) {
            @Override
            public Composite<Reaction> getManager(PyroMod model) {
                return model.getReactions();
            }
        });

        registerRetriever(new AMgrRetriever<SmokeLinkModel>(Intl.intl("Smoke Detector Models"), SmokeLinkModel.class) {
            @Override
            public Composite<SmokeLinkModel> getManager(PyroMod model) {
                return model.getSmokeLinkModels();
            }
        });

        registerRetriever(new AMgrRetriever<HeatLinkModel>(Intl.intl("Heat Detector Models"), HeatLinkModel.class) {
            @Override
            public Composite<HeatLinkModel> getManager(PyroMod model) {
                return model.getHeatLinkModels();
            }
        });

        registerRetriever(new AMgrRetriever<SprinklerLinkModel>(Intl.intl("Sprinkler Link Models"),
                SprinklerLinkModel.class) {
            @Override
            public Composite<SprinklerLinkModel> getManager(PyroMod model) {
                return model.getSprinklerLinkModels();
            }
        });

        registerRetriever(new AMgrRetriever<SprayModel>(Intl.intl("Spray Models"), SprayModel.class) {
            @Override
            public Composite<SprayModel> getManager(PyroMod model) {
                return model.getSprayModels();
            }
        });

        registerRetriever(new AMgrRetriever<Particle>(Intl.intl("Particles"), Particle.class) {
            @Override
            public Composite<Particle> getManager(PyroMod model) {
                return model.getPartList();
            }
        });

        registerRetriever(new AMgrRetriever<ExSpec>(Intl.intl("Species"), ExSpec.class) {
            @Override
            public Composite<ExSpec> getManager(PyroMod model) {
                return model.getExSpecList();
            }
        });
    }

    /**
     * Base retriever holding the label, class and optional filter passed in, so subclasses only
     * implement getManager. A null filter, as from the two-argument constructor, makes getObjects
     * take every object of the class.
     */
    public abstract static class AMgrRetriever<T extends IPyroObject> implements IMgrRetriever<T> {
        private final Class<T> d_type;
        private final String d_desc;
        private final Predicate<T> d_filter;

        public AMgrRetriever(String desc, Class<T> type) {
            this(desc, type, null);
        }

        public AMgrRetriever(String desc, Class<T> type, Predicate<T> filter) {
            d_desc = desc;
            d_filter = filter;
            d_type = type;
        }

        @Override
        public String getDescription() {
            return d_desc;
        }

        @Override
        public Class<T> getType() {
            return d_type;
        }

        @Override
        public Predicate<T> getFilter() {
            return d_filter;
        }
    }

    /**
     * Keys the entry by the retriever's own type, so each map key matches the class its retriever
     * returns.
     */
    private static <T extends IPyroObject> void registerRetriever(IMgrRetriever<T> retriever) {
        s_retrievers.put(retriever.getType(), retriever);
    }

    /**
     * The application's open model; the left list and deletions on that side act on it.
     */
    private final PyroMod d_mediator;

    /**
     * Its selected item decides the category for every list load and manager lookup, so it must
     * have a selection whenever a list is loaded.
     */
    private final guiComboBox<IMgrRetriever<? extends IPyroObject>> d_libCB;

    private final JList<IPyroObject> d_modelObjs;
    private final JList<IPyroObject> d_libObjs;

    private final JButton d_loadFromLibBtn;
    private final JButton d_saveToLibBtn;
    private final JButton d_chooseLibBtn;
    private final JButton d_saveLibBtn;
    private final JButton d_newLibBtn;

    private final JButton d_deleteLibObjBtn;
    private final JButton d_deleteModelObjBtn;

    private final guiLabel d_libLbl;

    private guiFileChooser d_libChooser;

    /**
     * Path of the library file: it is shown in the label, pre-selected in the chooser, suggested
     * on export and stored in preferences on hide. It stays empty until init sets it.
     */
    private String d_currentLib = "";
    /**
     * Separate model holding the library contents; it is null only until init either loads a file
     * or creates an empty model.
     */
    private PyroMod d_libModel = null;

    /**
     * Set when the library was changed or newly created, and cleared by a successful load or save;
     * while it is set, checkSaveNewLib prompts before the library is replaced or the dialog
     * hidden.
     */
    private boolean d_libUnsaved = false;

    /**
     * Builds the layout, wires listeners, loads the last library through init, then selects
     * defLibType's category, or the first one by name when defLibType is null. init must run after
     * d_libLbl exists, because setCurrentLibrary writes to it, and the lists can only be filled
     * once the combo box has items.
     */
    public LibraryDlg(JFrame owner, Class<? extends IPyroObject> defLibType) {
        super(owner, Intl.intl("EltaBex Libraries"), 16);
        d_mediator = EltaBex.getApp().getMediator();

        /*
         * Replace the default window listeners with our own close handling.
         */
        WindowListener[] listeners = getWindowListeners();

        // Every listener already registered on the window is removed, so closing the window only
        // runs CloseListener.
        for (int m = 0; m < listeners.length; m++) {
            removeWindowListener(listeners[m]);
        }

        addWindowListener(new CloseListener());

        d_libCB = new guiComboBox<IMgrRetriever<? extends IPyroObject>>();
        d_libCB.setRenderer(new RetrieverRenderer());
        // Reloads both lists on every item event, so a category change refreshes the model side
        // and the library side together.
        d_libCB.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                updateLibSelection();
            }
        });

        d_libChooser = new guiFileChooser();
        d_libChooser.setAcceptAllFileFilterUsed(true);
        // Library files are offered with an fds filter while the all-files filter stays available.
        d_libChooser.addChoosableFileFilter(new ExampleFileFilter("fds", "Database File"));

        d_modelObjs = new JList<IPyroObject>(new DefaultListModel<IPyroObject>());
        d_libObjs = new JList<IPyroObject>(new DefaultListModel<IPyroObject>());

        JScrollPane currentObjsSP = new JScrollPane(d_modelObjs);
        JScrollPane libSP = new JScrollPane(d_libObjs);

        currentObjsSP.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        libSP.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

        currentObjsSP.getViewport().setScrollMode(JViewport.BACKINGSTORE_SCROLL_MODE);
        libSP.getViewport().setScrollMode(JViewport.BACKINGSTORE_SCROLL_MODE);

        // Both lists share one preferred size so the model and library columns line up.
        Dimension listSize = new Dimension(170, 200);
        libSP.setPreferredSize(listSize);
        currentObjsSP.setPreferredSize(listSize);

        // The left arrow copies from the library into the model and the right arrow copies from
        // the model into the library, matching the column order in managePanel.
        d_loadFromLibBtn = new JButton("<--");
        d_saveToLibBtn = new JButton("-->");
        d_chooseLibBtn = new JButton(Intl.intl("Load Library..."));
        d_saveLibBtn = new JButton(Intl.intl("Save Current Library..."));
        d_newLibBtn = new JButton(Intl.intl("Create New Library"));

        d_deleteModelObjBtn = new JButton(Intl.intl("Delete Selected Objects..."));
        d_deleteLibObjBtn = new JButton(Intl.intl("Delete Selected Objects..."));

        d_chooseLibBtn.addActionListener(new LoadLibraryAction());
        d_saveToLibBtn.addActionListener(new SaveToLibraryAction());
        d_loadFromLibBtn.addActionListener(new LoadFromLibraryAction());
        d_saveLibBtn.addActionListener(new SaveLibraryAction());
        d_newLibBtn.addActionListener(new CreateLibraryAction());

        guiLabel currentSurfsL = new guiLabel(Intl.intl("Current Model"));
        d_libLbl = new guiLabel(Intl.intl("Library - \"untitled\""));

        // The label is pinned to the list width so a long file name cannot widen the library
        // column; setCurrentLibrary puts the full path into the tooltip.
        Dimension libDim = d_libLbl.getPreferredSize();
        libDim.width = listSize.width;
        d_libLbl.setPreferredSize(libDim);

        int row = 0;

        guiPanel libPanel = new guiPanel(new GridBagLayout());
        GridBagUtil.add(libPanel, d_libLbl, 0, row++, 1, 1, 0, 12, 6, 12, GridBagConstraints.HORIZONTAL, 1.0, 0.0,
                GridBagConstraints.WEST);
        GridBagUtil.add(libPanel, libSP, 0, row++, 1, 1, 0, 12, 6, 12, GridBagConstraints.BOTH, 1.0, 1.0,
                GridBagConstraints.WEST);
        GridBagUtil.add(libPanel, d_newLibBtn, 0, row++, 1, 1, 0, 12, 6, 12, GridBagConstraints.HORIZONTAL, 1.0, 0.0,
                GridBagConstraints.WEST);
        GridBagUtil.add(libPanel, d_chooseLibBtn, 0, row++, 1, 1, 0, 12, 6, 12, GridBagConstraints.HORIZONTAL, 1.0, 0.0,
                GridBagConstraints.WEST);
        GridBagUtil.add(libPanel, d_saveLibBtn, 0, row++, 1, 1, 0, 12, 6, 12, GridBagConstraints.HORIZONTAL, 1.0, 0.0,
                GridBagConstraints.WEST);
        GridBagUtil.add(libPanel, d_deleteLibObjBtn, 0, row++, 1, 1, 0, 12, 6, 12, GridBagConstraints.HORIZONTAL, 1.0,
                0.0, GridBagConstraints.WEST);

        row = 0;

        guiPanel modelPanel = new guiPanel(new GridBagLayout());
        GridBagUtil.add(modelPanel, currentSurfsL, 0, row++, 1, 1, 0, 12, 6, 12, GridBagConstraints.HORIZONTAL, 1.0,
                0.0, GridBagConstraints.WEST);
        GridBagUtil.add(modelPanel, currentObjsSP, 0, row++, 1, 1, 0, 12, 6, 12, GridBagConstraints.BOTH, 1.0, 1.0,
                GridBagConstraints.WEST);
        GridBagUtil.add(modelPanel, d_deleteModelObjBtn, 0, row++, 1, 1, 0, 12, 6, 12, GridBagConstraints.HORIZONTAL,
                1.0, 0.0, GridBagConstraints.WEST);

        JPanel arrowPanel = new JPanel(new GridLayout(2, 1, 0, 6));
        arrowPanel.add(d_loadFromLibBtn);
        arrowPanel.add(d_saveToLibBtn);

        row = 0;

        guiPanel managePanel = new guiPanel(new GridBagLayout());
        // The three columns are the model panel, the arrow buttons and the library panel; only the
        // two side panels stretch vertically.
        GridBagUtil.add(managePanel, modelPanel, 0, 1, 1, 4, 0, 0, 6, 0, GridBagConstraints.VERTICAL, 0.0, 1.0,
                GridBagConstraints.WEST);
        GridBagUtil.add(managePanel, arrowPanel, 1, 1, 1, 4, 0, 0, 6, 0, GridBagConstraints.NONE, 0.0, 0.0,
                GridBagConstraints.WEST);
        GridBagUtil.add(managePanel, libPanel, 2, 1, 1, 4, 0, 0, 6, 0, GridBagConstraints.VERTICAL, 0.0, 1.0,
                GridBagConstraints.WEST);

        /*
         * Assemble main panel.
         */

        guiPanel mainPanel = getDialogPane();
        mainPanel.setLayout(new GridBagLayout());

        GridBagUtil.add(mainPanel, new guiLabel(Intl.intl("Category:")), 0, 0, 1, 1, 0, 0, 6, 6,
                GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(mainPanel, d_libCB, 1, 0, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0.0, 0.0,
                GridBagConstraints.WEST);
        GridBagUtil.add(mainPanel, new JSeparator(JSeparator.HORIZONTAL), 0, 1, 10, 1, 0, 0, 6, 0,
                GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(mainPanel, managePanel, 0, 2, 10, 1, 0, 0, 6, 6, GridBagConstraints.BOTH, 1.0, 1.0,
                GridBagConstraints.WEST);

        ListSelectionListener updateSelAction = new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                updateActions();
            }
        };
        d_modelObjs.addListSelectionListener(updateSelAction);
        d_libObjs.addListSelectionListener(updateSelAction);

        // Each delete handler serves both its button and the Delete key on its own list.
        DeleteModelObjectsAction deleteModelListener = new DeleteModelObjectsAction();
        DeleteLibraryObjectsAction deleteLibListener = new DeleteLibraryObjectsAction();
        d_modelObjs.addKeyListener(deleteModelListener);
        d_libObjs.addKeyListener(deleteLibListener);
        d_deleteLibObjBtn.addActionListener(deleteLibListener);
        d_deleteModelObjBtn.addActionListener(deleteModelListener);

        // One renderer instance labels the objects in both lists.
        ManagerRenderer renderer = new ManagerRenderer();

        d_modelObjs.setCellRenderer(renderer);
        d_libObjs.setCellRenderer(renderer);

        // Transfer and delete buttons start disabled, and updateActions enables them once their
        // list has a selection.
        d_saveToLibBtn.setEnabled(false);
        d_loadFromLibBtn.setEnabled(false);
        d_deleteModelObjBtn.setEnabled(false);
        d_deleteLibObjBtn.setEnabled(false);

        // Loads the library before any category is chosen, which works because init never reads
        // the combo box.
        init();

        // Categories are sorted by description, so the combo box follows the translated labels
        // rather than the hash map's order.
        Collection<IMgrRetriever<? extends IPyroObject>> retrievers = theUtil
                .sort(
                        new ANameSorter<IMgrRetriever<? extends IPyroObject>>() {
                            @Override
                            protected String getName(IMgrRetriever<? extends IPyroObject> retriever) {
                                return retriever.getDescription();
                            }
                        }, s_retrievers.values());

        d_libCB.setItems(retrievers);

        if (defLibType != null) {
            d_libCB.setSelectedItem(s_retrievers.get(defLibType));
        } else {
            d_libCB.setSelectedIndex(0);
        }

        // Explicit reload so the lists are filled even if selecting the item fires no item event.
        updateLibSelection();
    }

    /**
     * Refills both lists for the selected category, from the open model and from the library
     * model; this drops both selections.
     */
    private void updateLibSelection() {
        loadList(d_mediator, d_modelObjs);
        loadList(d_libModel, d_libObjs);
    }

    /**
     * Container of the selected category in the given model, used by preserveSelection to test
     * which objects still exist.
     */
    private Composite<? extends IPyroObject> getManager(PyroMod model) {
        return d_libCB.getSelectedItem().getManager(model);
    }

    private Predicate<? extends IPyroObject> getFilter() {
        return d_libCB.getSelectedItem().getFilter();
    }

    /**
     * Replaces the default close behaviour by setting the inherited d_status field. It neither
     * hides the dialog nor prompts about unsaved changes itself.
     */
    private class CloseListener extends WindowAdapter {
        @Override
        public void windowClosing(WindowEvent e) {
            d_status = 8;
        }
    }

    /**
     * Each transfer or delete button depends only on whether its source list has a selection. The
     * left arrow and library delete follow the library list, and the right arrow and model delete
     * follow the model list.
     */
    private void updateActions() {
        boolean modSel = !d_modelObjs.isSelectionEmpty();
        boolean libSel = !d_libObjs.isSelectionEmpty();

        d_deleteLibObjBtn.setEnabled(libSel);
        d_loadFromLibBtn.setEnabled(libSel);

        d_deleteModelObjBtn.setEnabled(modSel);
        d_saveToLibBtn.setEnabled(modSel);
    }

    /**
     * Hiding is refused when the user cancels the unsaved-library prompt or the save it starts
     * fails. Otherwise the current path is stored as the last library before hiding, while showing
     * passes straight through.
     */
    @Override
    public void setVisible(boolean visible) {
        if (!visible) {
            if (!checkSaveNewLib()) {
                return;
            }

            PyroPrefs.set(PyroPrefs.PREF_LASTLIBRARY, d_currentLib, true);
        }

        super.setVisible(visible);
    }

    /**
     * Tries the preferred path, then the default path if it differs, and keeps the first that
     * parses. If none does, an empty library named untitled.fds is created and marked saved, so an
     * unused empty library never triggers the save prompt. It returns true in every case.
     */
    private boolean init() {
        String prefLib = PyroPrefs.getString(PyroPrefs.PREF_LASTLIBRARY);
        List<String> libsToTry = new ArrayList<String>();

        libsToTry.add(prefLib);

        // When the preference still holds its default value, only one path is tried, so the same
        // file is not parsed twice.
        if (!prefLib.equals(PyroPrefs.PREF_LASTLIBRARY.defVal)) {
            // fall back to default library
            libsToTry.add(PyroPrefs.PREF_LASTLIBRARY.defVal);
        }

        for (String lib : libsToTry) {
            if (loadLibraryModelFromFile(lib, false)) {
                setCurrentLibrary(lib);
                return true;
            }
        }

        // createLibrary sets d_libUnsaved and the next line clears it; its own checkSaveNewLib
        // does not prompt here because no load has set the flag.
        createLibrary();
        d_libUnsaved = false;

        return true;
    }

    /**
     * Changes only the path and its display, not d_libModel, so callers load or create the model
     * separately. The file's directory also becomes the last database directory used by the
     * chooser.
     */
    private void setCurrentLibrary(String lib) {
        d_currentLib = lib;

        File f = new File(d_currentLib);

        EltaBex.getApp().setLastDir(PyroPrefs.LastFDSDatabaseDirProp.key.toString(), f);

        // The label shows only the file name, e.g. ...lib.fds for /data/lib.fds, while the tooltip
        // gives the absolute path; for untitled.fds that path is resolved against the working
        // directory.
        String libLabel = String.format(Intl.intl("Library: ...%s"), f.getName());
        String fullLabel = String.format(Intl.intl("Library: %s"), f.getAbsolutePath());

        d_libLbl.setText(libLabel);
        d_libLbl.setToolTipText(fullLabel);
    }

    /**
     * Reloads the library list after createLibrary; if the save prompt was cancelled the old
     * library is unchanged and the reload only refreshes it.
     */
    private class CreateLibraryAction implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent evt) {
            createLibrary();
            loadList(d_libModel, d_libObjs);
        }
    }

    /**
     * Replaces the library with an empty model named untitled.fds and marks it unsaved, so the
     * user is prompted before it is discarded. It does nothing when the save prompt is cancelled.
     */
    public void createLibrary() {
        if (!checkSaveNewLib()) {
            return;
        }

        d_libModel = new PyroMod();
        d_libUnsaved = true;
        setCurrentLibrary("untitled.fds");
    }

    /**
     * Returns true when the caller may discard the current library: nothing is unsaved, the user
     * chose No, or the user chose Yes and the save succeeded. Cancel, closing the prompt, or a
     * save that returns false all give false.
     */
    private boolean checkSaveNewLib() {
        if (d_libUnsaved) {
            int selection = JOptionPane.showConfirmDialog(this, Intl
                    .intl("The current library has not been saved.  Would you like to do so now?"), Intl
                    .intl("Save New Library") + "?", JOptionPane.YES_NO_CANCEL_OPTION);

            if (selection == JOptionPane.YES_OPTION) {
                if (!saveLibrary()) {
                    return false;
                }
            } else if ((selection == JOptionPane.CANCEL_OPTION) || (selection == JOptionPane.CLOSED_OPTION)) {
                return false;
            }
        }

        return true;
    }

    /**
     * The list is reloaded only when a new library was actually loaded.
     */
    private class LoadLibraryAction implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent evt) {
            if (loadLibraryModel()) {
                loadList(d_libModel, d_libObjs);
            }
        }
    }

    /**
     * Asks to save unsaved changes, lets the user pick a file and parses it. It returns false,
     * keeping the current library, when the prompt or chooser is cancelled or the file cannot be
     * read, and shows a message in that last case.
     */
    private boolean loadLibraryModel() {
        if (!checkSaveNewLib()) {
            return false;
        }

        File f = new File(d_currentLib);

        // An existing current file is pre-selected; otherwise, for example for untitled.fds, the
        // chooser opens in the last database directory.
        if (f.isFile()) {
            d_libChooser.setSelectedFile(f);
        } else {
            d_libChooser.setCurrentDirectory(EltaBex.getApp().getLastDir(
                    PyroPrefs.LastFDSDatabaseDirProp.key.toString()));
        }

        int selection = d_libChooser.showOpenDialog(this);

        if (selection != JFileChooser.APPROVE_OPTION) {
            return false;
        }

        f = d_libChooser.getSelectedFile();

        if (loadLibraryModelFromFile(f.getAbsolutePath(), true)) {
            setCurrentLibrary(f.getAbsolutePath());
        } else {
            JOptionPane.showMessageDialog(this, String.format(Intl.intl("The file \"%s\" could not be read."),
                    f.getAbsolutePath()));
            return false;
        }

        return true;
    }

    /**
     * Parses into a fresh library model and replaces the current one only on success, so on
     * failure the previous library contents are kept and false is returned.
     */
    public boolean loadLibraryModelFromFile(String filename, boolean showWarnings) {
        // The directory is remembered before parsing, so even a failed load changes the chooser's
        // starting directory.
        EltaBex.getApp().setLastDir(PyroPrefs.LastFDSDatabaseDirProp.key.toString(), new File(filename));

        try {
            PyroMod libModel = new PyroMod();

            FDSParser parser = FDS.newParser(6);
            FDSParseResult result = parser.parseFile(filename, libModel);
            d_libModel = libModel;

            // Warnings are shown only for loads the user picked; the silent attempts from init
            // pass false.
            if (showWarnings) {
                result.warningReport.showWarnings(this, false);
            }

            d_libUnsaved = false;
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    private class SaveLibraryAction implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent evt) {
            saveLibrary();
        }
    }

    /**
     * Exports every registered category of the library, each filtered and sorted as in the lists,
     * through Actions.exportToFile, starting from the current path. A null result returns false
     * and leaves the path and unsaved flag unchanged, which makes checkSaveNewLib stop the pending
     * action. Raw types are needed because each map value has its own wildcard type.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public boolean saveLibrary() {
        Collection<IPyroObject> toExport = new ArrayList<IPyroObject>();

        for (IMgrRetriever retriever : s_retrievers.values()) {
            toExport.addAll(getObjects(d_libModel, retriever));
        }

        File newLibFile = Actions.exportToFile(this, new File(d_currentLib), d_libModel, toExport,
                PyroPrefs.LastFDSDatabaseDirProp.key.toString());

        if (newLibFile == null) {
            return false;
        }

        setCurrentLibrary(newLibFile.getAbsolutePath());
        d_libUnsaved = false;

        return true;
    }

    /**
     * Copies the selected library objects into the open model; the result is ignored because this
     * dialog keeps no unsaved flag for the model.
     */
    private class LoadFromLibraryAction implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent evt) {
            Application.getApp().beginWaitCursor();
            copyListSelection(d_libObjs, d_modelObjs, d_libModel, d_mediator);
            Application.getApp().endWaitCursor();
        }
    }

    /**
     * Marks the library unsaved only when copyListSelection returns true, so a failed transfer
     * leaves the flag as it was.
     */
    private class SaveToLibraryAction implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent evt) {
            Application.getApp().beginWaitCursor();
            boolean changed = copyListSelection(d_modelObjs, d_libObjs, d_mediator, d_libModel);

            if (changed) {
                d_libUnsaved = true;
            }

            Application.getApp().endWaitCursor();
        }
    }

    /**
     * Deletes the selected objects from the open model on a button press or a Delete key release;
     * the library's unsaved flag is not touched.
     */
    private class DeleteModelObjectsAction extends KeyAdapter implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent evt) {
            deleteObjs(d_modelObjs, d_mediator);
        }

        @Override
        public void keyReleased(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_DELETE) {
                deleteObjs(d_modelObjs, d_mediator);
            } else {
                super.keyReleased(e);
            }
        }
    }

    /**
     * Works like the model handler but on the library list, and a performed deletion marks the
     * library unsaved.
     */
    private class DeleteLibraryObjectsAction extends KeyAdapter implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent evt) {
            deleteSurfs();
        }

        @Override
        public void keyReleased(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_DELETE) {
                deleteSurfs();
            } else {
                super.keyReleased(e);
            }
        }

        private void deleteSurfs() {
            if (deleteObjs(d_libObjs, d_libModel)) {
                d_libUnsaved = true;
            }
        }
    }

    /**
     * Returns false without change when nothing is selected or Actions.getDeleteTask gives no
     * task. Otherwise the task runs through the model's task manager, the list is reloaded, and
     * objects the category container still holds are selected again; e.g. if A and B were selected
     * and only A was removed, B stays selected.
     */
    private boolean deleteObjs(JList<IPyroObject> jlist, PyroMod domain) {
        List<IPyroObject> objs = jlist.getSelectedValuesList();

        if (objs.isEmpty()) {
            return false;
        }

        Task t = Actions.getDeleteTask(domain, objs);

        if (t == null) {
            return false;
        }

        domain.getTaskManager().exec(t, Intl.intl("Delete Objects"));

        loadList(domain, jlist);

        preserveSelection(objs, jlist, getManager(domain));

        return true;
    }

    /**
     * Clears the selection, then reselects those of the given objects that the container still
     * holds deep, by their positions in the reloaded list. indexOf gives -1 for an object the
     * container holds but the list does not show, such as one excluded by the filter.
     */
    private void preserveSelection(Collection<? extends IPyroObject> lastSelectedObjs, JList<IPyroObject> jlist,
            Composite<? extends IPyroObject> mgr) {
        List<Integer> selIxes = new ArrayList<Integer>();
        jlist.clearSelection();

        for (IPyroObject lastSelected : lastSelectedObjs) {
            if (mgr.containsDeep(lastSelected)) {
                selIxes.add(indexOf(jlist, lastSelected));
            }
        }

        jlist.setSelectedIndices(theUtil.toIntArray(selIxes));
    }

    /**
     * Matches by reference, not equals, so only the very objects passed in are found.
     */
    private int indexOf(JList<IPyroObject> jlist, IPyroObject obj) {
        for (int m = 0; m < jlist.getModel().getSize(); m++) {
            if (jlist.getModel().getElementAt(m) == obj) {
                return m;
            }
        }

        return -1;
    }

    /**
     * Gathers every object of the retriever's class from its container through flatten, applies
     * the filter when there is one, and returns them sorted by Util.sort. It feeds both lists and
     * the library export.
     */
    private static <T extends IPyroObject> Collection<T> getObjects(PyroMod domain, IMgrRetriever<T> retriever) {
        Composite<T> mgr = retriever.getManager(domain);

        Predicate<T> filter = retriever.getFilter();
        Collection<T> objs = filter != null ? mgr.flatten(retriever.getType(), filter) : mgr.flatten(retriever.getType());

        return Util.sort(objs);
    }

    /**
     * Always uses the category selected in the combo box and replaces the list data, which drops
     * the list's selection.
     */
    private void loadList(PyroMod domain, JList<IPyroObject> list) {
        list.setListData(theUtil.toArray(getObjects(domain, d_libCB.getSelectedItem()), IPyroObject.class));
    }

    /**
     * Snapshot of the objects currently shown, used by copyListSelection to tell which entries a
     * transfer added.
     */
    private Set<? extends IPyroObject> getListContents(JList<IPyroObject> list) {
        Set<IPyroObject> objs = new LinkedIdentityHashSet<IPyroObject>();
        ListModel<IPyroObject> model = list.getModel();

        for (int m = 0; m < model.getSize(); m++) {
            objs.add(model.getElementAt(m));
        }

        return objs;
    }

    /**
     * Transfers the selected objects with Actions.doTransfer, reloads the target list and selects
     * only the entries that were not there before. With a target list of A and B and a transfer
     * that adds C, the earlier snapshot is removed from A, B, C, and only C is selected. An empty
     * selection returns true without change; an IOException is printed and returns false without
     * reloading.
     */
    public boolean copyListSelection(JList<IPyroObject> jlistBeingCopied, JList<IPyroObject> jlistCopiedTo,
            PyroMod containerBeingCopied, PyroMod containerCopiedTo) {
        // Taken before the transfer, because afterwards the list no longer shows the old contents.
        Set<? extends IPyroObject> oldListVals = getListContents(jlistCopiedTo);

        List<IPyroObject> objsToCopy = jlistBeingCopied.getSelectedValuesList();

        if (objsToCopy.isEmpty()) {
            return true;
        }

        try {
            Actions.doTransfer(containerBeingCopied, containerCopiedTo, objsToCopy);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        loadList(containerCopiedTo, jlistCopiedTo);

        Set<? extends IPyroObject> newListVals = getListContents(jlistCopiedTo);
        newListVals.removeAll(oldListVals);

        preserveSelection(newListVals, jlistCopiedTo, getManager(containerCopiedTo));

        return true;
    }

    /**
     * Shows a category by its description; super is called first so selection colours and focus
     * borders still apply.
     */
    private class RetrieverRenderer extends DefaultListCellRenderer {

        private static final long serialVersionUID = -4364493595770278351L;

        @Override
        @SuppressWarnings({"rawtypes", "unchecked"})
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            IMgrRetriever obj = (IMgrRetriever)value;
            setText(obj.getDescription());

            return this;
        }
    }

    /**
     * Shows each object by Util.getName in both lists, after super has applied the selection
     * styling.
     */
    private class ManagerRenderer extends DefaultListCellRenderer {

        private static final long serialVersionUID = -7049889130747457100L;

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            IPyroObject obj = (IPyroObject)value;
            setText(Util.getName(obj));

            return this;
        }
    }

    /**
     * Describes one category: its label, its object class, its container in a given model and an
     * optional filter, where null means no filtering.
     */
    public interface IMgrRetriever<T extends IPyroObject> {
        String getDescription();

        Composite<T> getManager(PyroMod model);

        Class<T> getType();

        Predicate<T> getFilter();
    }
}
