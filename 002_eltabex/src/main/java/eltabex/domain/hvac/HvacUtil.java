package eltabex.domain.hvac;

public class HvacUtil {
}
