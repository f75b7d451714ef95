package inferno.vis.rend;

import inferno.sim.KB;
import inferno.vis.GLView;

import melvotra.geometry.AABox;

/**
 * Renders some object class.
 */
public interface IRenderer<T> {
   /**
    * Do any opaque rendering. NOT called inside a matrix push. Subclasses may want to use
    * {@link RenderUtil#prepRenderObject} to initialize the model stack appropriately.
    * 
    * @param view
    *           view to render for.
    * @param kb
    *           knowledge base
    * @param obj
    *           object to render
    * @throws Exception
    */
   public void renderOpaque(GLView view, KB kb, T obj) throws Exception;

   /**
    * Do any transparent rendering. NOT called inside a matrix push. Subclasses may
    * want to use {@link RenderUtil#prepRenderObject} to initialize the model stack
    * appropriately.
    * 
    * @param view
    *           view to render for.
    * @param kb
    *           knowledge base
    * @param obj
    *           object to render
    * @throws Exception
    */
   public void renderTranslucent(GLView view, KB kb, T obj) throws Exception;
   
   /**
    * Gets the world aligned box of the object.  Used by the rendering system to determine
    * what is rendered.
    * 
    * @param obj
    * @return
    */
   public AABox getBounds(T obj);
}
