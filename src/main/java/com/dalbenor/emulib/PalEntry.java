/*
 * A mutable name and colour pair; the second constructor builds a separate entry with the same
 * values.
 */
package com.dalbenor.emulib;

/**
 * One palette colour: its name and its 0xRRGGBB value.
 */
public class PalEntry {
    public String name;
    public int color;

    public PalEntry(String name, int color) {
        this.name = name;
        this.color = color;
    }

    public PalEntry(PalEntry entry) {
        this(entry.name, entry.color);
    }
}
