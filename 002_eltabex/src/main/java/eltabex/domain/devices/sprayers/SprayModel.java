package eltabex.domain.devices.sprayers;

public class SprayModel {
}
