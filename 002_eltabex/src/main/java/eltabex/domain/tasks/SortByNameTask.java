package eltabex.domain.tasks;

public class SortByNameTask {
}
