package eltabex.domain.hvac;

public interface IHvacObject {
}
