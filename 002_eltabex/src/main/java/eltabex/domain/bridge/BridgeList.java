package eltabex.domain.bridge;

public class BridgeList {
}
