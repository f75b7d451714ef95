package eltabex.domain.tasks;

public class ShowAllGeomTask {
}
