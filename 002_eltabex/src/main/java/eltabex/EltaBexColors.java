package eltabex;

public class EltaBexColors {
}
