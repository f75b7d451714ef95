package eltabex.domain.controls;

public class DblLessThanOp {
}
