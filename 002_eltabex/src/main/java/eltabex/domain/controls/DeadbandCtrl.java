package eltabex.domain.controls;

public class DeadbandCtrl {
}
