package eltabex.domain.signals;

public class DoubleOutPin {
}
