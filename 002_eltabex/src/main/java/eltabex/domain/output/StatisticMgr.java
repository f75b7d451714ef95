package eltabex.domain.output;

public class StatisticMgr {
}
