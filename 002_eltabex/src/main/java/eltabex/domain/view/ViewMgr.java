package eltabex.domain.view;

public class ViewMgr {
}
