/*
 * Turns a NewObject into an ActionListener: each action wraps NewObject.add(app, md, false) in an
 * AMerlinOp. That operation is handed to UIHook.run under the name "NewAction", together with the
 * component found from the event.
 */
package merlin.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.NewObject;
import merlin.actions.UIHook;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

/** Helper class for implementing the New action with a NewObject. */
public class NewActionListener<T extends ICompElement> implements ActionListener {
    
    private final NewObject<T> d_newObj;

    public NewActionListener(final NewObject<T> newObj) {
        d_newObj = newObj;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        // A new operation is built per event; only d_newObj is shared between runs.
        AMerlinOp op = new AMerlinOp() {
            @Override
            public void run(MerlinApp app, MerlinData md) {
                d_newObj.add(app, md, false);
            }
        };
        UIHook.run(UIHook.getComponent(e), "NewAction", op, 2);
    }
}
