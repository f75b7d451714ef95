package eltabex.domain.tasks;

public class AddAutoRenameTask<T> {
}
