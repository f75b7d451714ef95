package eltabex.domain.devices.sprayers;

public interface ISprayer {
}
