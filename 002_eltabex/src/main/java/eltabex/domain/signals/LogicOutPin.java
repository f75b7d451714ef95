package eltabex.domain.signals;

public class LogicOutPin {
}
