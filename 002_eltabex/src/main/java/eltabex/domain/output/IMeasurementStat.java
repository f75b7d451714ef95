package eltabex.domain.output;

public interface IMeasurementStat {
}
