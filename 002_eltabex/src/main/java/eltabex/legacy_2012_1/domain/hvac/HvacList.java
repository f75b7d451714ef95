package eltabex.legacy_2012_1.domain.hvac;

import java.io.Serializable;

public class HvacList implements Serializable
{
   private static final long serialVersionUID = 1L;
}
