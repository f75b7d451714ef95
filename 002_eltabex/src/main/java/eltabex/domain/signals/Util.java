package eltabex.domain.signals;

public class Util {
}
