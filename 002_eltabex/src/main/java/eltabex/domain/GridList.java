package eltabex.domain;

public class GridList {
}
