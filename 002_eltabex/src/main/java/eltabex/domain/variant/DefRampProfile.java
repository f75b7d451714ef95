package eltabex.domain.variant;

public class DefRampProfile {
}
