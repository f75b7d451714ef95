package eltabex.domain.quantity;

public enum VelocitySign {
}
