package eltabex.domain.view;

public class ViewList {
}
