package eltabex.domain.boundcond.surf;

public class SpeciesInjection {
}
