package eltabex.legacy_2012_1.domain.ramp;

import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.ramp.IRampInput}, as read from old model files. */
@Deprecated
public interface IRampInput extends Serializable
{
}
