package eltabex.domain.controls;

public class IntGreaterThanOp {
}
