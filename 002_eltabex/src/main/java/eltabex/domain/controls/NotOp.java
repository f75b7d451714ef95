package eltabex.domain.controls;

public class NotOp {
}
