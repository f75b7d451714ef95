/*
 * Keeps a most-recently-used list of model paths, newest first, and rebuilds a Swing submenu from
 * it after every change. update() receives event batches from the data's event channel. Each added
 * RecentFilesEntry moves its path to the front of the list, and each removed one drops its path.
 * init() loads paths stored under the keys MRU.1 to MRU.10 of a Properties object, and store()
 * writes them back. Each menu item wraps an MRUEntry operation; if opening its path fails, the
 * operation posts a removal event, so the list prunes itself through update().
 */
package merlin.actions;

import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.swing.JMenu;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.data.RecentFilesEntry;

import melvotra.io.FilenameManager;
import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.IEventObserver;

/**
 * The <tt>RecentFilesAction</tt> class maintains a list of recently opened
 * .pth files and, in response to {@link RecentFilesEntry} events in the
 * application's event channel, updates it accordingly.
 *
 * <p>In addition to maintaining the list of files, this class also creates
 * the GUI Recent Files submenu.
 *
 * @see Open
 */
public class RecentFilesAction implements IEventObserver {
    /**
     * Number of slots that init reads and store writes. It is also the list's initial capacity.
     */
    private static final int SZ_LIST = 10;
    /**
     * Property keys are this prefix plus a 1-based slot index, so "MRU.1" holds the newest path.
     */
    private static final String PREFIX = "MRU.";

    private MerlinData d_md;
    private JMenu d_topMenu = new JMenu(Intl.intl("Recent Files"));
    /**
     * Index 0 is the newest path. It becomes the top menu item and is stored under MRU.1.
     */
    private List<String> d_fileList= new Vector<String>(SZ_LIST);
    
    public RecentFilesAction(MerlinData md) {
        d_md = md;
        // Registering here is what lets update() see RecentFilesEntry additions and removals.
        d_md.getEvents().addObserver(this);
    }

    @Override
    public void update(Events events) {
        Set<EventChannel<? extends RecentFilesEntry>> channels =
            events.getAffectedChannels(RecentFilesEntry.class);
        for (EventChannel<? extends RecentFilesEntry> channel : channels) {
            // Within a channel, additions are applied before removals, so an entry both added and
            // removed in one batch ends up absent.
            Set<? extends RecentFilesEntry> added = channel.getAddedObjs();
            for (RecentFilesEntry e : added)
                handleAdd(e);
            Set<? extends RecentFilesEntry> rem = channel.getRemovedObjs();
            for (RecentFilesEntry e : rem)
                handleRem(e);
        }        
    }

    private void handleAdd(RecentFilesEntry e) {
        String fn = e.fn;
        assert fn != null;
        // Removing before inserting keeps paths unique. Reopening a path held at index 3 moves it
        // to index 0 instead of listing it twice.
        d_fileList.remove(fn);
        d_fileList.add(0, fn);
        updateMenu(d_topMenu, d_fileList);
    }

    private void handleRem(RecentFilesEntry e) {
        String fn = e.fn;
        assert fn != null;
        // A path that is not in the list leaves it unchanged, but the menu is still rebuilt.
        d_fileList.remove(fn);
        updateMenu(d_topMenu, d_fileList);
    }

    /** Loads the MRU list from the given properties */
    public void init(Properties p) {
        // Keys are read in slot order and missing keys are skipped, so gaps close up. Entries are
        // appended to whatever the list already holds.
        for (int i = 1; i <= SZ_LIST; ++i) {
            String key = PREFIX + i;
            if (p.containsKey(key)) {
                String fn = p.getProperty(key);
                d_fileList.add(fn);
            }
        }
        updateMenu(d_topMenu, d_fileList);
    }

    private static void updateMenu(JMenu topMenu, List<String> fileList) {
        // The menu is rebuilt from scratch each time, and it is disabled while the list is empty.
        topMenu.removeAll();
        for (String fn: fileList)
            topMenu.add(new UIHook(new MRUEntry(fn), getMRUString(fn), 8));
        topMenu.setEnabled( !fileList.isEmpty());
    }

    /** Stores the MRU list into the given properties */
    public void store(Properties p) {
        // Every slot is either set or cleared. With 3 paths, MRU.1 to MRU.3 are written and MRU.4
        // to MRU.10 are removed, so no entries from an earlier, longer list survive.
        for( int ix = 1 ; ix <= SZ_LIST ; ++ix )
        {
            String key = PREFIX + ix;
            if( d_fileList.size() >= ix )
            {
                String fn = d_fileList.get(ix-1);
                p.setProperty(key, fn);
            }
            else
                p.remove(key);
        }
    }
    
    /** Returns the menu */
    public JMenu getMenu() {
        return d_topMenu;
    }
    
    /**
     * Shortens a long backslash-separated path for display by keeping the root up to the first
     * separator and the last directory plus the name, joined by "...". Example:
     * "C:\work\models\site\plant.pth" (29 characters) becomes "C:\...\site\plant.pth". A path with
     * no backslash is returned as is.
     */
    private static String getMRUString(String fn) {
        
        // For a UNC path such as "\\server\share\...", the check below moves ix1 to the separator
        // after the server name, so the kept root is "\\server\".
        int ix1 = fn.indexOf((int)'\\');
        if( ix1 == -1 )
            return fn;
        
        // if it's a UNC, then get the next separator
        if( fn.charAt(ix1+1) == '\\' )
            ix1 = fn.indexOf('\\', ix1+2 );
        
        // find the last (before file portion)
        int ix2 = ix1, ix3 = ix1;
        int ix = ix1;
        
        // Walks every separator; ix3 trails ix by one step and ix2 by two. In the example, ix
        // takes the values 2, 7, 14, 19, -1, which leaves ix2 at 14, the separator before "site".
        do 
        {
            ix2 = ix3; ix3 = ix;
            ix = fn.indexOf('\\', ix + 1 );
        }
        while( ix != -1 );
        
        // Paths shorter than 25 characters stay whole. So do paths whose second-to-last separator
        // is the root separator, since there is nothing between them to elide.
        if( ix1 != ix2 && fn.length() >= 25 )
        {
            StringBuffer sb = new StringBuffer(fn.substring(0, ix1+1));
            sb.append("...").append(fn.substring(ix2, fn.length()));
            return sb.toString();
        }
        else
            return fn;
    }
    
    /**
     * Menu operation bound to one path. It first offers to save unsaved changes and gives up if
     * the user cancels.
     */
    private static class MRUEntry extends AMerlinOp {
        
        private String d_fn;
        
        public MRUEntry(String fn) {
            d_fn = fn;
        }
        
        @Override
        public void run(MerlinApp app, MerlinData md) {
            assert FilenameManager.getExtension(d_fn).equalsIgnoreCase("pth");
            if( !app.promptSaveIfModified() )
                return;
            // On success the path is stored as the open-directory preference. On failure a removal
            // event is posted, and update() drops the path and rebuilds the menu.
            if (Open.open(app, md, d_fn))
                MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, d_fn);
            else
                md.getEvents().removed(new RecentFilesEntry(d_fn));
        }
    }

}
