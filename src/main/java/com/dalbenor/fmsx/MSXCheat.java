/*
 * Holds one MSX cheat code, validated against a hex pattern and uppercased when valid.
 */
package com.dalbenor.fmsx;

import com.dalbenor.emulib.Cheat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MSXCheat extends Cheat {
    /**
     * Four hex digits, or 00 plus six, then a dash and two or four hex digits, with blanks allowed
     * around: " 1a2B-ff " parses to 1A2B-FF.
     */
    public static final Pattern PATTERN = Pattern.compile("\\s*((00[0-9A-F]{6}|[0-9A-F]{4})-([0-9A-F]{4}|[0-9A-F]{2}))\\s*", Pattern.CASE_INSENSITIVE);

    public MSXCheat() {
        valid = false;
        code = null;
    }

    public MSXCheat(String cheatId) {
        valid = false;
        parse(cheatId);
    }

    @Override
    public boolean parse(String cheatId) {
        // NEW-CHEAT yields a valid placeholder code; invalid text is kept as-is, with valid false.
        if (cheatId.equals("NEW-CHEAT")) {
            code = "0000-00";
            valid = true;
        } else {
            Matcher m = PATTERN.matcher(cheatId);
            valid = m.matches();
            code = valid ? m.group(1).toUpperCase() : cheatId;
        }

        return valid;
    }
}
