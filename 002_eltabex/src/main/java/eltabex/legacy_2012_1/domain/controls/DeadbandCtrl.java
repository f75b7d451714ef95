package eltabex.legacy_2012_1.domain.controls;

import java.io.Serializable;

public class DeadbandCtrl implements Serializable
{
   private static final long serialVersionUID = 1L;
}
