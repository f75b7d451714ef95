package eltabex.domain.view;

public class ClipPlane {
}
