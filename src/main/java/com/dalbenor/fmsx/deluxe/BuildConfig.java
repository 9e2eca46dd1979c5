package com.dalbenor.fmsx.deluxe;

public final class BuildConfig {
}
