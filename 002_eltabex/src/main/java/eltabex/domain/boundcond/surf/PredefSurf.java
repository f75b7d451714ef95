package eltabex.domain.boundcond.surf;

public enum PredefSurf {
}
