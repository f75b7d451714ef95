package eltabex.domain.rasterization;

public class FaceProps {
}
