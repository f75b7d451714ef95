package eltabex.domain.evac;

public class EntrList {
}
