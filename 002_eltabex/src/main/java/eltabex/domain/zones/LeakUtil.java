package eltabex.domain.zones;

public class LeakUtil {
}
