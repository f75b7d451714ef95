package eltabex.domain.devices;

public class TripFlags {
}
