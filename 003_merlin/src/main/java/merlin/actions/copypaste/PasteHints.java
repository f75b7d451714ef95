/*
 * Per-object paste state: whether the offset prompt is wanted and which transform to apply,
 * identity by default.
 */
package merlin.actions.copypaste;

import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.objs.transform.TransformUtil;

public class PasteHints {

	public boolean geomTransformShouldPrompt = false;
	public TransformInfo geomTransform = TransformUtil.IDENTITY_INFO;
	
	public PasteHints() {
		
	}

}
