package eltabex.legacy_2012_1.domain.devices.aspiration;

import java.io.Serializable;

public class AspiratorSampler implements Serializable
{
   private static final long serialVersionUID = 1L;
}
