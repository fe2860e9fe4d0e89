/*
 * Spatial relations a query can use; ServiceQueryParameterTest shows NONE sent when none is set.
 */
package com.torrerio.data;

/**
 * Spatial relation of a query. toString() gives the name that the REST server reads.
 */
public enum SpatialQueryMode {
    NONE,
    CONTAIN,
    CROSS,
    DISJOINT,
    IDENTITY,
    INTERSECT,
    OVERLAP,
    TOUCH,
    WITHIN
}
