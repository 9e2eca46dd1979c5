/*
 * Fits MSX codes into the shared cheat browser: queries must match MSXCheat's pattern, files end
 * in .cht, and codes become MSXCheat objects.
 */
package com.dalbenor.fmsx;

import com.dalbenor.emulib.Cheat;

public class Cheatopedia extends com.dalbenor.emulib.Cheatopedia
{
    @Override
    protected boolean isValidCode(String query) {
        return MSXCheat.PATTERN.matcher(query).matches();
    }

    @Override
    protected String getFileExtension() {
        return ".cht";
    }

    @Override
    protected Cheat createCheat(String code) {
        return new MSXCheat(code);
    }
}
