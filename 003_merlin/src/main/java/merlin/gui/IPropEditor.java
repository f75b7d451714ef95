/*
 * A validateable property editor that gives its Swing component and a commit step.
 */
package merlin.gui;

import java.awt.Component;

import melvotra.gui.Validateable;

public interface IPropEditor extends Validateable {
   Component getComponent();
   void commit();
}
