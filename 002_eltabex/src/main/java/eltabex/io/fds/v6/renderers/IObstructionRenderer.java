package eltabex.io.fds.v6.renderers;

import java.util.List;
import java.util.Map;

import eltabex.domain.geom.IObstruction;

/**
 * A renderer of obstructions that reports the indexes of the OBST records written for each
 * obstruction (used to link the .pyrogeom file to the FDS output).
 */
public interface IObstructionRenderer
{
   /**
    * One entry per obstruction, holding the indexes of the OBST records written for it.
    */
   public Map<IObstruction, List<Integer>> getObstIxes();
}
