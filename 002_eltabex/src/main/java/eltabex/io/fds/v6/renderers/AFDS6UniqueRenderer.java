package eltabex.io.fds.v6.renderers;

/**
 * A renderer whose records get IDs that are unique across the file, through a shared name map.
 */
public abstract class AFDS6UniqueRenderer extends AFDS6Renderer
{
   private final FDSNameMap d_nameMap;

   protected AFDS6UniqueRenderer(FDSNameMap nameMap)
   {
      d_nameMap = nameMap;
   }

   /**
    * The map shared by the renderers so that the IDs they create do not collide.
    */
   protected FDSNameMap getNameMap()
   {
      return d_nameMap;
   }
}
