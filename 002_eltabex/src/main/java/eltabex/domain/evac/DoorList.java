package eltabex.domain.evac;

public class DoorList {
}
