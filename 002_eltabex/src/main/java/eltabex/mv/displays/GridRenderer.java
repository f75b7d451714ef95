/*
 * Java-side handle for a native renderer that draws grid displays; addDisplay and removeDisplay
 * forward their display to the native peer through Native.manager, picking the native method by a
 * fixed index (0 to add, 1 to remove).
 */
package eltabex.mv.displays;

import melvotra.io.nativexfer.Native;
import melvotra.scene3d.nativebuffered.IRenderable;
import melvotra.scene3d.nativebuffered.Object3D;

public class GridRenderer
        extends Object3D
        implements IRenderable
{
//------
//  ATTRIBUTES
//

	private static final long serialVersionUID = 3544474183515158220L;


//------
//  NATIVE STUBS
//

	// native peer class
	public Class resolveNativeClass()
		{ return GridRenderer.class; }


		// native method index for addDisplay
		private static final int 		method_addDisplay = 0;

		/**
		 * The display is passed as the only element of the argument array.
		 */
		public void addDisplay(GridDisplay gd)
			{ Native.manager.execMethod(GridRenderer.class, this, method_addDisplay,
									    new Object[] { gd }); }


		// native method index for removeDisplay
		private static final int 		method_removeDisplay = 1;

		public void removeDisplay(GridDisplay gd)
			{ Native.manager.execMethod(GridRenderer.class, this, method_removeDisplay,
										new Object[] { gd }); }
}
