package model;

/**
 * One aspect of a bus trip that the user rates.
 */
public final class EvaluationCategory {

    public String name;
    public float rating;

    public EvaluationCategory(String name) {
        this.name = name;
    }
}
