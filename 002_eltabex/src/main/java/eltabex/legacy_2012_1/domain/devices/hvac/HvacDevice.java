package eltabex.legacy_2012_1.domain.devices.hvac;

import java.io.Serializable;

public class HvacDevice implements Serializable
{
   private static final long serialVersionUID = 1L;
}
