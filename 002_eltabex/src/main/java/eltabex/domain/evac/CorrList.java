package eltabex.domain.evac;

public class CorrList {
}
