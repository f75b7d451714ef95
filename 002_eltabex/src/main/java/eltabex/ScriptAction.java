package eltabex;

public class ScriptAction {
}
