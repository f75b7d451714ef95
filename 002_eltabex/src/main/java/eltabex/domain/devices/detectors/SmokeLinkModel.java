package eltabex.domain.devices.detectors;

public interface SmokeLinkModel {
}
