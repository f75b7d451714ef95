package eltabex.domain.zones;

public interface Zone {
}
