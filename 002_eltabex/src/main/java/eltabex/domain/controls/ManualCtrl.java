package eltabex.domain.controls;

public class ManualCtrl {
}
