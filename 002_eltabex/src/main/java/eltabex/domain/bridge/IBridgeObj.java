package eltabex.domain.bridge;

public interface IBridgeObj {
}
