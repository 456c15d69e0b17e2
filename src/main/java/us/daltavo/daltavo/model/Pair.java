/*
 * Immutable pairing of an integer id with a display label, with no parsing or logic.
 */
package us.daltavo.daltavo.model;

public class Pair {

    private int id;
    private String label;

    public Pair(int id, String label) {
        this.id = id;
        this.label = label;
    }

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }
}
