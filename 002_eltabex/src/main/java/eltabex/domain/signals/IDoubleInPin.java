package eltabex.domain.signals;

public interface IDoubleInPin {
}
