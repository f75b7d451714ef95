package eltabex.legacy_2012_1.domain.ramp;

import java.io.Serializable;

public interface IRampInput extends Serializable
{
}
