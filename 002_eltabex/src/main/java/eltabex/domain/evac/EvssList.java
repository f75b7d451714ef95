package eltabex.domain.evac;

public class EvssList {
}
