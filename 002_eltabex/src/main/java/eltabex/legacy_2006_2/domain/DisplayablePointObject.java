package eltabex.legacy_2006_2.domain;

import java.awt.Color;

import eltabex.legacy_2006_2.UnitPoint3D;

/** An object of the EltaBex 2006.2 model drawn as a point. */
@Deprecated
public interface DisplayablePointObject
{
   /**
    * Where the point is drawn; getColor and getPointSize set how it looks.
    */
   UnitPoint3D getLocation();

   Color getColor();

   int getPointSize();

   String getTypeDescription();
}
