package eltabex.domain.controls;

public class LatchCtrl {
}
