package eltabex.domain;

public class TimeBasedValue<T> {
}
