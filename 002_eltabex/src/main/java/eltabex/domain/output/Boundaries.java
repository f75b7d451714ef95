package eltabex.domain.output;

public class Boundaries {
}
