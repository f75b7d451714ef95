package eltabex.domain;

public class FloorManager {
}
