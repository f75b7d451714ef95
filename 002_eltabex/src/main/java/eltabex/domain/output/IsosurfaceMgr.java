package eltabex.domain.output;

public class IsosurfaceMgr {
}
