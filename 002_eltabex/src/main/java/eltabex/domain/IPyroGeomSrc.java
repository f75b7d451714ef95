package eltabex.domain;

public interface IPyroGeomSrc {
}
