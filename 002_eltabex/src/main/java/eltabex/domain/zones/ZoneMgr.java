package eltabex.domain.zones;

public class ZoneMgr {
}
