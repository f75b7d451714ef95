package merlin.actions;

import javax.swing.Icon;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.unitsystem.EnglishUS;
import merlin.unitsystem.SIUS;

public class New extends AMerlinOp {
	public static final Icon ICON = UIHook.loadIcon("melvotra/gui/graphics/New16.gif");

	/**
	 * The 'main menu' hook
	 */
	public static final UIHook UI_HOOK =
				new UIHook(new New(),
						   Intl.intl("&New,N,New Model,Create a new model"),
						   ICON);

	@Override
	public void run(MerlinApp app, MerlinData md) {
		// Only clears the model if the user did not cancel the save prompt.
		if (app.promptSaveIfModified()) {
			newModel(app, md);
		}
	}
	
	/**
	 * Clear and reinit model.
	 * Note that this does NOT do promptSaveIfModified
	 * before clearing data.
	 * 
	 * @param app app context for this operation
	 * @param md model context for this operation
	 * @return true 
	 */
	public static boolean newModel(MerlinApp app, MerlinData md) {
		// Rendering is paused while the model is rebuilt. It is resumed only on normal return, not
		// after an exception.
		app.getModelView().getRenderComp().pauseRender();
		md.beginWrite();
		try {		
			// Resetting the model cannot be undone, so the undo chain is broken here.
			Undo.insertEntry_breakChain(md);

			String unitSystemPref = MerlinPrefs.getString(MerlinPrefs.KEY_UNITSYSTEM_PROP);
			
			// The unit system comes from preferences before reset. Anything other than the English
			// system name, or no preference at all, selects SI.
			if (unitSystemPref != null && unitSystemPref.equals(EnglishUS.getInstance().getSystemName()))
				app.getData().setUnitSystem(EnglishUS.getInstance());
			else
				app.getData().setUnitSystem(SIUS.getInstance());
			
			md.reset();
		} finally {
			md.endWrite();
		}
		app.getModelView().reset();
		app.getModelView().getRenderComp().resumeRender(true);
		return true;
	}
}
