package eltabex.domain.evac;

public class Pers {
}
