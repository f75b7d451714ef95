package eltabex.domain.evac;

public class PersList {
}
