package eltabex.domain.controls;

public class SumOp {
}
