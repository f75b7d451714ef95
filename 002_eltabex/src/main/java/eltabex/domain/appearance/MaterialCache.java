package eltabex.domain.appearance;

public class MaterialCache {
}
