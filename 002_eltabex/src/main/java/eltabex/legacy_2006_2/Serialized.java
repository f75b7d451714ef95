package eltabex.legacy_2006_2;

import java.io.Serializable;

import eltabex.legacy_2006_2.domain.SprkList;

/** The EltaBex 2006.2 model, as read from old model files. */
@Deprecated
public class Serialized implements Serializable
{
   private static final long serialVersionUID = 1L;
   public SprkList sprinklers = new SprkList();
}
