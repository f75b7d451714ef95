package eltabex.legacy_2012_1.domain.texture;

import java.io.Serializable;

public class Texture implements Serializable
{
   private static final long serialVersionUID = 1L;
}
