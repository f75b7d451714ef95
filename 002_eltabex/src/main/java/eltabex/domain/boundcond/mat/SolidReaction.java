package eltabex.domain.boundcond.mat;

public class SolidReaction {
}
