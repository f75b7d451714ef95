package eltabex.domain.ramp;

public class RampInputs {
}
