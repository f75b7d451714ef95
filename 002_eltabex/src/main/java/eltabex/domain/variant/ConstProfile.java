package eltabex.domain.variant;

public class ConstProfile {
}
