package eltabex.domain.geom;

public class ModelComposite {
}
