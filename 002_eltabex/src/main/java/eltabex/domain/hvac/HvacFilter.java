package eltabex.domain.hvac;

public class HvacFilter {
}
