package eltabex.domain;

public class TimeFunction<T> {
}
