package eltabex.domain.hvac;

public class HvacAircoil {
}
