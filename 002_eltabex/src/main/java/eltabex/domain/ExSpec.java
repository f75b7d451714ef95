package eltabex.domain;

public interface ExSpec {
}
