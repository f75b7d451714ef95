package eltabex.util;

public class GeomUtil {
}
