package eltabex.domain.hvac;

public class HvacComponent {
}
