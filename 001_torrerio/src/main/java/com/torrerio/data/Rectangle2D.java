/*
 * Holds an axis-aligned box and writes it as the bounds object of a REST query, which
 * ServiceQueryParameterTest reads back under the "bounds" key.
 */
package com.torrerio.data;

/**
 * A box given by its left, bottom, right and top coordinates.
 */
public class Rectangle2D {
    private double left;
    private double bottom;
    private double right;
    private double top;

    public Rectangle2D(double left, double bottom, double right, double top) {
        this.left = left;
        this.bottom = bottom;
        this.right = right;
        this.top = top;
    }

    /**
     * The bounds object of a REST query: {"leftBottom":{"x":..,"y":..},"rightTop":{"x":..,"y":..}}.
     */
    public String toJson() {
        // Doubles join the text in Java's default form, so Rectangle2D(1, 2, 3, 4) gives
        // leftBottom x 1.0, y 2.0 and rightTop x 3.0, y 4.0.
        return "{\"leftBottom\":{\"x\":" + left + ",\"y\":" + bottom + "},\"rightTop\":{\"x\":" + right + ",\"y\":" + top + "}}";
    }
}
