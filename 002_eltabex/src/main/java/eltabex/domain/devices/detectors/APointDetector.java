package eltabex.domain.devices.detectors;

public abstract class APointDetector {
}
