package eltabex.domain.rasterization;

public class FDSRasterization {
}
