package eltabex.domain.devices.aspiration;

public class AspiratorSampler {
}
