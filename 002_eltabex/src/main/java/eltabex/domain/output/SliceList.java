package eltabex.domain.output;

public class SliceList {
}
