/*
 * Result kinds of a query; the query JSON carries ATTRIBUTE when none is set.
 */
package com.torrerio.services;

/**
 * What a query returns: attributes, geometry, or both.
 */
public enum QueryOption {
    ATTRIBUTE,
    GEOMETRY,
    ATTRIBUTEANDGEOMETRY
}
