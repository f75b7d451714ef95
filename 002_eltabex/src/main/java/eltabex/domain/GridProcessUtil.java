package eltabex.domain;

public class GridProcessUtil {
}
