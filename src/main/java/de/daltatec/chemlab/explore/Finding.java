package de.daltatec.chemlab.explore;

/** An interpretation remark attached to a run. */
public record Finding(Level level, String message, String detail) {

    /**
     * Declaration order sets ordinal() and compareTo(), with INFO lowest and CRITICAL highest.
     */
    public enum Level { INFO, WARNING, CRITICAL }
}
