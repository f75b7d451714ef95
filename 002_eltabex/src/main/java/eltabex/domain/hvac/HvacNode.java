package eltabex.domain.hvac;

public class HvacNode {
}
