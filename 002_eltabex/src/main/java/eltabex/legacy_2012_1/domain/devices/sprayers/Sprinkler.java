package eltabex.legacy_2012_1.domain.devices.sprayers;

import java.io.Serializable;

public class Sprinkler implements Serializable
{
   private static final long serialVersionUID = 1L;
}
