package eltabex.domain;

public interface ICustomFDSPropsContainer {
}
