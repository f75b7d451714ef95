package eltabex.legacy_2012_1.domain.devices.simctrl;

import java.io.Serializable;

public class RestartFileDevc implements Serializable
{
   private static final long serialVersionUID = 1L;
}
