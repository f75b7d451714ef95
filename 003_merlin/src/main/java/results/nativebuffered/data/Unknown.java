/*
 * Native-backed object type that reports Unknown.class as its native class and adds no members.
 */
package results.nativebuffered.data;

import melvotra.io.nativexfer.ANativeObject;

public class Unknown extends ANativeObject {
	public Unknown() { }
	protected Unknown(Integer id, long cptr) { super(id, cptr); }
	@Override public Class<?>	resolveNativeClass() { return Unknown.class; }

}
