package eltabex.domain.tasks;

public class ExplodeTask {
}
