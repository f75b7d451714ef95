package eltabex.domain.ramp;

public interface IRampInput {
}
