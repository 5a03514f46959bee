package com.renvolor.tv;

/**
 * Information about the user's TV that ServerApi keeps a field for. Nothing in the app reads or
 * writes it yet, so it holds no data.
 */
public class TvDevice {
}
