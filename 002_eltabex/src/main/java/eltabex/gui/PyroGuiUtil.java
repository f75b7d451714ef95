package eltabex.gui;

public class PyroGuiUtil {
}
