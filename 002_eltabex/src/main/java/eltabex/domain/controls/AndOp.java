package eltabex.domain.controls;

public class AndOp {
}
