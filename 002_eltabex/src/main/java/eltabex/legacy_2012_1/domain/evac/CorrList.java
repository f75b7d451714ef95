package eltabex.legacy_2012_1.domain.evac;

import java.io.Serializable;

public class CorrList implements Serializable
{
   private static final long serialVersionUID = 1L;
}
