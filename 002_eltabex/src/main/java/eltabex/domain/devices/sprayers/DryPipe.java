package eltabex.domain.devices.sprayers;

public class DryPipe {
}
