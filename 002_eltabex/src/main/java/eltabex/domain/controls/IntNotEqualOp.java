package eltabex.domain.controls;

public class IntNotEqualOp {
}
