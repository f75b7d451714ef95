package eltabex.domain.rasterization;

public interface IFragGenerator {
}
