/*
 * A callback that applies a component's value to a property, with a commit flag.
 */
package merlin.gui;

import java.awt.Component;

public interface IPropEditCommand {
   void updateProp(Component c, boolean commit);
}
