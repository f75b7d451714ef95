/*
 * A results view, extending IAnimView with no added members.
 */
package results.api;

import melvotra.gui.animate.IAnimView;

public interface IView extends IAnimView {

}
