package eltabex.domain.quantity;

public interface IQuantity {
}
