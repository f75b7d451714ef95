package eltabex.legacy_2012_1.domain.reaction;

import eltabex.legacy_2012_1.domain.Composite;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.reaction.ReactionList}, as read from old model files. */
@Deprecated
public class ReactionList extends Composite<Reaction>
{
   private static final long serialVersionUID = 1L;
   /**
    * An object written once and referred to twice in a stream is read back as one instance, so
    * this can be the list member itself.
    */
   private Reaction d_activeReaction;
   public Reaction getActiveReaction() { return d_activeReaction; }
}
