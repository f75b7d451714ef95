package eltabex.legacy_2012_1.domain;

import java.io.Serializable;

public class GridList extends Composite<Grid>
{
   private static final long serialVersionUID = 1L;
}
