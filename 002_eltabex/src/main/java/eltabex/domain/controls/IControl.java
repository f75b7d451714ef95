package eltabex.domain.controls;

public interface IControl {
}
