package eltabex;

public class ResetModelTask {
}
