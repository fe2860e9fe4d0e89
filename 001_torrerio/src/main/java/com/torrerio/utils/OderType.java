/*
 * Gives the sort direction for ordered results: descending or ascending.
 */
package com.torrerio.utils;

public enum  OderType {
    /**
     * 降序
     */
    DESC,
    /**升序**/
    ASC

}
