package eltabex.domain.output;

public class Plot3d {
}
