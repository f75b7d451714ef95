package eltabex.domain.tasks;

public class GroupGeomTask {
}
