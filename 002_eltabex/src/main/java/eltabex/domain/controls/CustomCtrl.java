package eltabex.domain.controls;

public class CustomCtrl {
}
