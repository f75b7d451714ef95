package eltabex.domain;

public interface Floor {
}
