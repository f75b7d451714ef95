package eltabex.domain.view;

/**
 * How the model is shown: in the 3D or 2D model view, or as FDS records.
 */
public enum ViewMode {
	MV_3D(true),
	MV_2D(true),
	/**
	 * Shows the FDS records, so it is the only mode without the model view.
	 */
	RECORD(false);

	/** Whether the mode shows the model view. */
	public final boolean isModelView;

	ViewMode(boolean isModelView) {
		this.isModelView = isModelView;
	}

	/** The mode of a view that does not say: 3D. */
	public static ViewMode getDefault() {
		return MV_3D;
	}
}
