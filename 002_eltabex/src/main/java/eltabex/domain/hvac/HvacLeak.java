package eltabex.domain.hvac;

public class HvacLeak {
}
