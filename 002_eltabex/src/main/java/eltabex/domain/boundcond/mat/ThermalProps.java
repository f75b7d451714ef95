package eltabex.domain.boundcond.mat;

public class ThermalProps {
}
