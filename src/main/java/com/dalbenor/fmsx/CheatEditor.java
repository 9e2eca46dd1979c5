/*
 * Adapts the shared cheat editor to MSX codes: codes are checked against and parsed by MSXCheat,
 * and cheat files use the .cht extension.
 */
package com.dalbenor.fmsx;

import com.dalbenor.emulib.Cheat;

import java.util.regex.Pattern;

public class CheatEditor extends com.dalbenor.emulib.CheatEditor
{
    @Override
    protected boolean isValidCode(String cheatId) {
        return MSXCheat.PATTERN.matcher(cheatId).matches();
    }

    @Override
    protected String getFileExtension() {
        return ".cht";
    }

    @Override
    protected Cheat createCheat(String code) {
        return new MSXCheat(code);
    }

    @Override
    protected Pattern getCodePattern() {
        return MSXCheat.PATTERN;
    }
}
