package eltabex.domain.devices;

public interface IFreezable {
}
