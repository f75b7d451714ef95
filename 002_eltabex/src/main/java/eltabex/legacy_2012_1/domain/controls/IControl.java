package eltabex.legacy_2012_1.domain.controls;

import java.io.Serializable;

public interface IControl
{
}
