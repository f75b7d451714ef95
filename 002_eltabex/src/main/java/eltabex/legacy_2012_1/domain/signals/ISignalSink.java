package eltabex.legacy_2012_1.domain.signals;

import java.io.Serializable;

public interface ISignalSink extends Serializable
{
   IInPin getInputPin();
}
