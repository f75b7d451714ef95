package eltabex;

public class EltaBexLM {
}
