package eltabex.domain.controls;

public class IntEqualOp {
}
