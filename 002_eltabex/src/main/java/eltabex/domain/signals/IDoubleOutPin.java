package eltabex.domain.signals;

public interface IDoubleOutPin {
}
