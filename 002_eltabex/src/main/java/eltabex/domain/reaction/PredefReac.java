package eltabex.domain.reaction;

public class PredefReac {
}
