package eltabex.domain.signals;

public class OneLogicInPin {
}
