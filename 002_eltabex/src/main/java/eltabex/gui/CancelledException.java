package eltabex.gui;

/**
 * Thrown when the user cancels a job part way (e.g. declines to overwrite
 * results); the library's {@link melvotra.util.CancelledException} under the
 * name the EltaBex actions use.
 */
public class CancelledException extends melvotra.util.CancelledException {
    private static final long serialVersionUID = 6129475520958420116L;
}
