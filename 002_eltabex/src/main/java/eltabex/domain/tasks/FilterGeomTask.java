package eltabex.domain.tasks;

public class FilterGeomTask {
}
