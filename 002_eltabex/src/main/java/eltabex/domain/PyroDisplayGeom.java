package eltabex.domain;

public class PyroDisplayGeom {
}
