package com.torrerio.data;

/**
 * Base type of the geometries that a query can be limited to. ServiceQueryParameter only stores it.
 */
public abstract class Geometry {
}
