package eltabex.domain.quantity;

public class QuantityType {
}
