package results.nativebuffered.mv;

import java.awt.Component;
import java.awt.Event;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.function.Consumer;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import melvotra.gui.WaitCursorMgr;
import melvotra.gui.guiAction;
import melvotra.gui.guiUtil;

/**
 * Extension of {@link guiAction}.
 */
@SuppressWarnings("ReturnOfInnerClass")
class MVAction extends guiAction {
    /**
     * Ctor.
     * @param name title, accelerator and descriptions, see {@link #initFromName(java.lang.String) }
     * @param icon icon of the action
     * @param listener callback when action is done
     */
    public MVAction(String name, Icon icon, Consumer<ActionInfo> listener) {
        // The listener is wrapped before it reaches the superclass, so every invocation runs
        // between beginWaitCursor and endWaitCursor.
        super(name, icon, wrap(listener));
        // Called after super, so NAME set here replaces the raw comma-separated name given to the
        // superclass.
        initFromName(name);
    }
    
    /**
     * Context passed to the callback of an action. {@link #srcComp} and
     * {@link #parentWindow} are null if the event source is not a component.
     */
    @SuppressWarnings("PublicInnerClass")
    public static class ActionInfo {
        public final WaitCursorMgr waitCursor;
        public final ActionEvent event;
        public final Window parentWindow;
        public final Component srcComp;
        
        public ActionInfo(ActionEvent e) {
            event = e;
            // A source that is not a Component has no window, so both component fields stay null
            // and the wait cursor manager gets no components.
            if (e.getSource() instanceof Component) {
                srcComp = (Component) e.getSource();
                // A window source is its own parent window; getWindowAncestor is used only for
                // components inside a window.
                parentWindow = (srcComp instanceof Window)
                        ? (Window)srcComp
                        : SwingUtilities.getWindowAncestor(srcComp);
                waitCursor = guiUtil.getWaitMgr(parentWindow);
            }
            else {
                waitCursor = new WaitCursorMgr(new Component[0]);
                this.srcComp = null;
                this.parentWindow = null;
            }
        }
        
        /**
         * equivalent to {@code waitCursor.beginWaitCursor(true);}
         */
        public void beginWaitCursor() {
            waitCursor.beginWaitCursor(true);
        }

        /**
         * equivalent to {@code waitCursor.endWaitCursor();}
         */
        public void endWaitCursor() {
            waitCursor.endWaitCursor();
        }
    }
    
    private static ActionListener wrap(Consumer<ActionInfo> listener) {
        return e -> {
            final ActionInfo ai = new ActionInfo(e);
            // The wait cursor starts before the callback runs.
            ai.waitCursor.beginWaitCursor(true);
            try {
                listener.accept(ai);
            }
            finally {
                // In finally, so the cursor is restored even when the callback throws.
                ai.waitCursor.endWaitCursor();
            }
        };
    }
    
    // -----------------------------------------------------
    // implementation
    // -----------------------------------------------------

    /** see {@link #initFromName(java.lang.String) }. */
    private int d_mnemonicKey      = -1;
    
    /**
     * The name is a comma-separated list:
     * <pre>
     * title, accelerator, short description, long description
     * </pre>
     * An '&amp;' in the title marks the following character as mnemonic.
     * The first character of the accelerator is used together with Ctrl.
     * A "-" skips the accelerator or the descriptions.
     */
    final private void initFromName(String name) {
        MVAction action = this;
        
        // Tokens are trimmed, so "a, R" and "a,R" give the same accelerator. A name without commas
        // yields only a title.
        String[] toks = name.split(",");
        for (int i=0; i<toks.length; ++i) {
            toks[i] = toks[i].trim();
        }
        
        // extract and mask any mnemonic character
        String title = toks[0];
        int    ixAmp = title.indexOf('&');
        if (ixAmp >= 0) {
            // An '&' as the last character of the title makes charAt throw.
            final char mnemonicChar = title.charAt(ixAmp+1);        
            // Only the first '&' is removed; a later one stays in the title.
            title=title.replaceFirst("&","");
            d_mnemonicKey = Character.toUpperCase(mnemonicChar);
        }
        action.putValue(NAME, title);
        
        if ((toks.length >= 2) && !toks[1].equals("-")) {
            // Only the first character counts, upper-cased so that "r" and "R" both map to the key
            // code of Ctrl+R.
            final int keyCode = Character.toUpperCase(toks[1].charAt(0));
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(keyCode, Event.CTRL_MASK));
        }
        if ((toks.length >= 3) && !toks[2].equals("-")) {
            putValue(Action.SHORT_DESCRIPTION, toks[2]);
            // The long description defaults to the short one and is replaced below when a fourth
            // token exists.
            putValue(Action.LONG_DESCRIPTION, toks[2]);
        }
        // The test looks at the third token: a "-" there skips the long description as well.
        if ((toks.length >= 4) && !toks[2].equals("-")) { // allow to be longer.
            putValue(Action.LONG_DESCRIPTION, toks[3]);
        }
    }

}
