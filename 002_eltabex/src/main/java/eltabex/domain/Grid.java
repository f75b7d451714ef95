package eltabex.domain;

public interface Grid {
}
