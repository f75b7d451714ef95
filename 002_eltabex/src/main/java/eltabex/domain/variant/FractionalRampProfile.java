package eltabex.domain.variant;

public class FractionalRampProfile {
}
