package eltabex.domain;

public class FDSRun {
}
