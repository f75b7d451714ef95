package eltabex.domain;

public class ModelImage {
}
