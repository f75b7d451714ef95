package eltabex.legacy_2012_1.domain.reaction;

import eltabex.legacy_2012_1.domain.Composite;
import java.io.Serializable;

public class ReactionList extends Composite<Reaction>
{
   private static final long serialVersionUID = 1L;
   private Reaction d_activeReaction;
   public Reaction getActiveReaction() { return d_activeReaction; }
}
