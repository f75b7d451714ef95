package eltabex.legacy_2012_1.domain.ramp;

import java.io.Serializable;

public class RampInputs implements Serializable
{
   private static final long serialVersionUID = 1L;
}
