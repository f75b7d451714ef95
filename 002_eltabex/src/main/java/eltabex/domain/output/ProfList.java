package eltabex.domain.output;

public class ProfList {
}
