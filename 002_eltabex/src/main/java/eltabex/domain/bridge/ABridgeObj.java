package eltabex.domain.bridge;

public abstract class ABridgeObj {
}
