package eltabex.domain.evac;

public class EvhoList {
}
