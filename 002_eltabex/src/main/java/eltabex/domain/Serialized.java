package eltabex.domain;

public class Serialized {
}
