package eltabex.domain.controls;

public class TimeDelayCtrl {
}
