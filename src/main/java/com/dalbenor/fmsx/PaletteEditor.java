/*
 * Supplies the MSX defaults to the shared palette editor as a fixed table of sixteen entries,
 * Color 0 to Color 15, and names new entries by their index.
 */
package com.dalbenor.fmsx;

import com.dalbenor.emulib.PalEntry;

import java.util.ArrayList;

public class PaletteEditor extends com.dalbenor.emulib.PaletteEditor
{
    private static final PalEntry[] PALETTE = {
        new PalEntry("Color 0",  0x000000),
        new PalEntry("Color 1",  0x000000),
        new PalEntry("Color 2",  0x24DA24),
        new PalEntry("Color 3",  0x6DFF6D),
        new PalEntry("Color 4",  0x2424FF),
        new PalEntry("Color 5",  0x486DFF),
        new PalEntry("Color 6",  0xB62424),
        new PalEntry("Color 7",  0x48DAFF),
        new PalEntry("Color 8",  0xFF2424),
        new PalEntry("Color 9",  0xFF6D6D),
        new PalEntry("Color 10", 0xDADA24),
        new PalEntry("Color 11", 0xDADA91),
        new PalEntry("Color 12", 0x249124),
        new PalEntry("Color 13", 0xDA48B6),
        new PalEntry("Color 14", 0xB6B6B6),
        new PalEntry("Color 15", 0xFFFFFF)
    };

    @Override
    protected ArrayList<PalEntry> getDefaultPalette() {
        // A new list is built on each call, so callers can add or remove entries without touching
        // the static table.
        ArrayList<PalEntry> newArr = new ArrayList<PalEntry>();

        for (PalEntry entry : PALETTE)
            newArr.add(new PalEntry(entry));

        return newArr;
    }

    @Override
    protected PalEntry createEntry(int index, int color) {
        String name;

        // An index outside the table gets a generated name, so index 20 is named "Color 20". In
        // either case the color comes from the argument, not from the table.
        if ((index < 0) || (index >= PALETTE.length))
            name = "Color " + index;
        else
            name = PALETTE[index].name;

        return new PalEntry(name, color);
    }
}
