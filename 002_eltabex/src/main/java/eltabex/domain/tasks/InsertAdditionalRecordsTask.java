package eltabex.domain.tasks;

public class InsertAdditionalRecordsTask {
}
