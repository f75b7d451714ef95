/*
 * A Swing animation session whose viewport starts as a DefAnimViewport and can be replaced through
 * the public field.
 */
package merlin.mv.animate.session;

import melvotra.animate.SwingAnimSession;

public class MVAnimSession extends SwingAnimSession
{
  public IAnimViewport viewport = new DefAnimViewport();
  
}
