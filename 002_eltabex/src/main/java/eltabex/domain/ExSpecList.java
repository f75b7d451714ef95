package eltabex.domain;

public class ExSpecList {
}
