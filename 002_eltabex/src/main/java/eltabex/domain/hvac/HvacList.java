package eltabex.domain.hvac;

public class HvacList {
}
