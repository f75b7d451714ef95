package eltabex.domain.ramp;

public class SignalInput {
}
