package eltabex.domain.signals;

public interface IInPin {
}
