package eltabex.domain.controls;

public class OrOp {
}
