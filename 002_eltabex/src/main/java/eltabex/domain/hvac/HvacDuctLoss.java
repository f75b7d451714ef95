package eltabex.domain.hvac;

public class HvacDuctLoss {
}
