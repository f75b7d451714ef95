package eltabex.domain.signals;

public interface ISignalSource {
}
