package eltabex.domain.geom;

public class TexOrigin {
}
