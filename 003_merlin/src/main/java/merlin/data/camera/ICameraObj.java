package merlin.data.camera;

import merlin.data.ICompElement;
import merlin.data.INamed;

/** An object that represents a camera in another space somewhere. */
public interface ICameraObj extends ICompElement, INamed {
	
}
