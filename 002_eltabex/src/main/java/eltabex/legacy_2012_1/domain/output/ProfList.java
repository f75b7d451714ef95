package eltabex.legacy_2012_1.domain.output;

import java.io.Serializable;

public class ProfList implements Serializable
{
   private static final long serialVersionUID = 1L;
}
