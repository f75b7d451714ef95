package eltabex.domain.controls;

public interface ControlBridge {
}
