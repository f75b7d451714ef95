package eltabex.domain;

public interface IImplicitGeomSrc {
}
