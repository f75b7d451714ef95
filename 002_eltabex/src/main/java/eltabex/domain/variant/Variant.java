package eltabex.domain.variant;

public class Variant {
}
