/*
 * Immutable pair of an integer index and a name, fixed at construction.
 */
package com.elvalio.itelmobiledialer.signalling;

public final class IndexedName
{

    public final int index;
    public final String name;

    public IndexedName(int index, String name) {
        this.index = index;
        this.name = name;
    }
}
