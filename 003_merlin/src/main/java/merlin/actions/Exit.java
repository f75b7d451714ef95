package merlin.actions;

import java.awt.event.KeyEvent;

import merlin.Intl;
import merlin.MerlinApp;

// class to contain exit UI hook
public class Exit {
    /**
     * Quit operation from the app, used as the Exit menu entry.
     */
    public static final UIHook UI_HOOK = new UIHook(MerlinApp.getApp().getQuitOp(true),
            Intl.intl("E&xit"), KeyEvent.VK_UNDEFINED);
}
