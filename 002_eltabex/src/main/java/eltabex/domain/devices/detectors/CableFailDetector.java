/*
 * Declares no members and extends nothing beyond Object.
 */
package eltabex.domain.devices.detectors;

public class CableFailDetector {
}
