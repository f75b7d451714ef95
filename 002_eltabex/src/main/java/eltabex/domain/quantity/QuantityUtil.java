package eltabex.domain.quantity;

public class QuantityUtil {
}
