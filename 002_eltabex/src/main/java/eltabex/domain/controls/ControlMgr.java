package eltabex.domain.controls;

public class ControlMgr {
}
