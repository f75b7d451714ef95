package eltabex.domain.evac;

public class ExitList {
}
