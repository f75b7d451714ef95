package eltabex.legacy_2012_1.domain.devices.detectors;

import eltabex.legacy_2012_1.domain.Composite;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.devices.detectors.SmokeLinkModelMgr}, as read from old model files. */
@Deprecated
public class SmokeLinkModelMgr extends Composite<SmokeLinkModel>
{
   /**
    * Adds nothing to Composite; unlike SurfaceManager, it offers no lookup by name.
    */
   private static final long serialVersionUID = 1L;
}
