package eltabex.domain.tasks;

public class SetForceWriteTask {
}
