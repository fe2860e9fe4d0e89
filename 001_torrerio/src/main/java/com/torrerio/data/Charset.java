/*
 * Character sets whose constant names Java also accepts as charset names.
 */
package com.torrerio.data;

/**
 * Character sets; name() is a charset name that Java accepts.
 */
public enum Charset {
    UTF8
}
