package eltabex.domain.signals;

public interface ILogicOutPin {
}
