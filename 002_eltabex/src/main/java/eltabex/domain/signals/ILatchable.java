package eltabex.domain.signals;

public interface ILatchable {
}
