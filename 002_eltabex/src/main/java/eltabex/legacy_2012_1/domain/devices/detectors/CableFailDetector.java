package eltabex.legacy_2012_1.domain.devices.detectors;

import java.io.Serializable;

public class CableFailDetector extends APointDetector
{
   private static final long serialVersionUID = 1L;
}
