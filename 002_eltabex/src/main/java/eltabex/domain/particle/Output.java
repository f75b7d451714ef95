package eltabex.domain.particle;

public class Output {
}
