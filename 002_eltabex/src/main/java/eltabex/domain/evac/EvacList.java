package eltabex.domain.evac;

public class EvacList {
}
