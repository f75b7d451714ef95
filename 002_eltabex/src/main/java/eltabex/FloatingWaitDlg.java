package eltabex;

public class FloatingWaitDlg {
}
