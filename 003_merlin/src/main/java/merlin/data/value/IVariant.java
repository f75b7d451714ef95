package merlin.data.value;

/**
 * Represents a value that can vary over time. Does not accept any parameters
 * so it is focused on control parameters.
 * @param <ValType> Value type.
 * @immutable
 */
public interface IVariant<ValType> {
}
