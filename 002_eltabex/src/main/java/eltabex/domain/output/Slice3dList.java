package eltabex.domain.output;

public class Slice3dList {
}
