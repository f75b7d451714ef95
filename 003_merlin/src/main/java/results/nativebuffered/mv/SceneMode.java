/*
 * Classifies a session's view mode from its camera: an orthographic camera means 2D, and any other
 * camera means 3D, so mode changes show up as camera changes.
 */
package results.nativebuffered.mv;

import results.nativebuffered.session.Session;

import melvotra.scene3d.nativebuffered.OrthoCamera;
import melvotra.util.Events;

public enum SceneMode {
	MODE3D,
	MODE2D;
	
	public static boolean isChanged(Session session, Events events) {
		return events.getEvents(Session.class).isChanged(session, Session.CAMERA);
	}
	public static SceneMode get(Session session) {
		return session.get(Session.CAMERA) instanceof OrthoCamera ? MODE2D : MODE3D;
	}
}
