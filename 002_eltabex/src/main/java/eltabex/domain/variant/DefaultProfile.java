package eltabex.domain.variant;

public class DefaultProfile {
}
