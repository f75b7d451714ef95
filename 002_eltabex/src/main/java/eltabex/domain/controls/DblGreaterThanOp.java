package eltabex.domain.controls;

public class DblGreaterThanOp {
}
