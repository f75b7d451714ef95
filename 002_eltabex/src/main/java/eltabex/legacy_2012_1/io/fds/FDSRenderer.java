package eltabex.legacy_2012_1.io.fds;

import java.io.Serializable;

public class FDSRenderer implements Serializable
{
   private static final long serialVersionUID = 1L;
}
