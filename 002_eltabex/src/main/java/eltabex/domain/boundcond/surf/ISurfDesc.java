package eltabex.domain.boundcond.surf;

public interface ISurfDesc {
}
