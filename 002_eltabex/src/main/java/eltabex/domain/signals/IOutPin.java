package eltabex.domain.signals;

public interface IOutPin {
}
