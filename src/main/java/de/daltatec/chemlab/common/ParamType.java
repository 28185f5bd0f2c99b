package de.daltatec.chemlab.common;

/** Type of a {@link ParamSpec}. */
public enum ParamType {
    /**
     * The type fixes the value vocabulary: Number for INT and DOUBLE, String for ENUM, Boolean for
     * BOOLEAN.
     */
    INT, DOUBLE, ENUM, BOOLEAN
}
