package eltabex.domain.tasks;

public class RasterizeTask {
}
