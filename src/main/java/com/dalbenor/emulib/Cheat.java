/*
 * Subclasses decide what a code looks like; both cheat screens only read code and valid.
 */
package com.dalbenor.emulib;

/**
 * A cheat code of one emulated system. parse() reads a code typed by the user and sets code and
 * valid.
 */
public abstract class Cheat {
    public String code;
    public boolean valid;

    public abstract boolean parse(String cheatId);
}
