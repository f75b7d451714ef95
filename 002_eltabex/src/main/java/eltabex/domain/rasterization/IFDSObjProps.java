package eltabex.domain.rasterization;

public interface IFDSObjProps {
}
