package eltabex.domain.tasks;

public class SetEnabledSomeObjsTask {
}
