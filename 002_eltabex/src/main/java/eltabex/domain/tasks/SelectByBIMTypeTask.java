package eltabex.domain.tasks;

public class SelectByBIMTypeTask {
}
