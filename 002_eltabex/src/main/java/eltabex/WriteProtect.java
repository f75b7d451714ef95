package eltabex;

public class WriteProtect {
}
