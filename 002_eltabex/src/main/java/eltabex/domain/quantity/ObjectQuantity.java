package eltabex.domain.quantity;

public class ObjectQuantity {
}
