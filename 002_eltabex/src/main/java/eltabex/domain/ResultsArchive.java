package eltabex.domain;

public class ResultsArchive {
}
