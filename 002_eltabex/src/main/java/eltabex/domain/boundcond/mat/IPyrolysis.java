package eltabex.domain.boundcond.mat;

public interface IPyrolysis {
}
