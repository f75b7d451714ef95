/*
 * Integer keys for meta entries: color, visibility, line width and point size. Extended keys start
 * at 100, where AABox's side-color keys begin.
 */
package merlin.legacy.v0013.data.geom;

import melvotra.util.MetaPool;

public class GeomMeta extends MetaPool {
	static final long serialVersionUID = -8683912695739621918L;
	public static final Integer COLOR = 0;
	public static final Integer VISIBLE = 1;
	public static final Integer LINE_WIDTH = 2;
	public static final Integer POINT_SIZE = 3;
	public static final int EXTENDED = 100;
}
