package eltabex.domain;

public interface IHeatBasedValue {
}
