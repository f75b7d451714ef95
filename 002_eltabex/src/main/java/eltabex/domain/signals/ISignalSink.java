package eltabex.domain.signals;

public interface ISignalSink {
}
