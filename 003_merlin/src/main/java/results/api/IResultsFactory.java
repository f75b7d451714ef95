/*
 * Creates the API object and views bound to a mediator.
 */
package results.api;

import melvotra.gui.Mediator;

public interface IResultsFactory {
	IApi		newApi();

	IView		newView(ViewType type, Mediator mediator);

}
