package eltabex.domain.signals;

public interface ILogicInPin {
}
