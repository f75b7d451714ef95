package eltabex.legacy_2012_1.domain.zones;

import java.io.Serializable;

public class Leak implements Serializable
{
   private static final long serialVersionUID = 1L;
}
