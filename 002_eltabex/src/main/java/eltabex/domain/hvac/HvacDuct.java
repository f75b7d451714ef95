package eltabex.domain.hvac;

public interface HvacDuct {
}
