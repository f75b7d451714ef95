package eltabex.domain;

public class CustomFDSProps {
}
