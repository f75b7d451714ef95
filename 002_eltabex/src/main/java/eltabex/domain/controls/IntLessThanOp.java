package eltabex.domain.controls;

public class IntLessThanOp {
}
