package eltabex.domain.tasks;

public class ShowSomeGeomTask {
}
