package eltabex.legacy_2012_1.domain.devices.measurers;

import java.io.Serializable;

public class Clock extends AMeasuringDevc
{
   private static final long serialVersionUID = 1L;
}
