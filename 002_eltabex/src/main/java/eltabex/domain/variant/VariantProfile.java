package eltabex.domain.variant;

public class VariantProfile {
}
