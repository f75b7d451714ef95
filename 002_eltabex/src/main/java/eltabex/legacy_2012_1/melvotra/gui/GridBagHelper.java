package eltabex.legacy_2012_1.melvotra.gui;

import java.io.Serializable;

public class GridBagHelper implements Serializable
{
   private static final long serialVersionUID = 1L;
}
