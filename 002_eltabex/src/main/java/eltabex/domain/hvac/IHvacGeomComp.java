package eltabex.domain.hvac;

public interface IHvacGeomComp {
}
