package eltabex.domain.hvac;

public class HvacFan {
}
