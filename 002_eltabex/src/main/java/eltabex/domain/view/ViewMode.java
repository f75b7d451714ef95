package eltabex.domain.view;

public enum ViewMode {
}
