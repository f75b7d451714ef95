package eltabex.legacy_2006_2.domain.dependencies;

/** An object of the EltaBex 2006.2 model that others refer to. */
@Deprecated
public interface IDependedOn
{
}
