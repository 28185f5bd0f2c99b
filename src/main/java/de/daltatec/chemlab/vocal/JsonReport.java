package de.daltatec.chemlab.vocal;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.pca.DemoFlag;

/**
 * Builds and prints the one-line JSON report of the selected variables.
 *
 * <p>Example line:
 * {@code {"module":"ezIMS_PLSDA","version":"1.11.2","area_set":null,"event":"selected_variables","source":"spectra.dat","count":3,"variables":["407","408","409"]}}</p>
 */
public final class JsonReport {

    private static PrintStream out = System.out;

    /** Builds the report with the current area set id. */
    public static String buildJson(String source, List<String> variables) {
        return buildJsonWithArea(source, variables, AreaSetIds.getAreaSetId());
    }

    /**
     * Builds the report by hand. The {@code area_set} field holds the normalized area set id,
     * or {@code null} when there is none; {@code count} is {@code variables.size()}.
     */
    static String buildJsonWithArea(String source, List<String> variables, String areaSetId) {
        String setId = AreaSetIds.normalizeId(areaSetId);
        StringBuilder sb = new StringBuilder(112 + 24 * variables.size());
        sb.append("{\"module\":\"ezIMS_PLSDA\",\"version\":")
                .append(quote("1.11.2"))
                .append(",\"area_set\":").append(setId == null ? "null" : quote(setId))
                .append(",\"event\":").append(quote("selected_variables"))
                .append(",\"source\":").append(quote(source == null ? "" : source))
                .append(",\"count\":").append(variables.size())
                .append(",\"variables\":[");
        for (int i = 0; i < variables.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append(quote(variables.get(i)));
        }
        return sb.append("]}").toString();
    }

    /**
     * Prints the report as a single line and returns it.
     *
     * <p>Under {@link DemoFlag} nothing is printed and {@code null} is returned.</p>
     *
     * @return the printed JSON text (without the line separator), or {@code null} in a demo build
     */
    public static String printJson(String source, List<String> variables) {
        if (DemoFlag.isDemo()) return null;
        String json = buildJson(source, variables);
        out.println(json);     // println = exactly one trailing line separator
        out.flush();
        return json;
    }

    /**
     * Joins {@code lines}, each followed by the system line separator, including the last one.
     */
    public static String joinLines(List<String> lines) {
        return String.join(System.lineSeparator(), lines) + System.lineSeparator();
    }

    /**
     * Writes the joined lines to {@code file} as UTF-8.
     */
    public static void writeLines(File file, List<String> lines) throws IOException {
        Files.writeString(file.toPath(), joinLines(lines), StandardCharsets.UTF_8);
    }

    /**
     * Quotes a string as a JSON string literal. Control characters, non-ASCII characters and
     * braces become {@code \\u} escapes.
     */
    static String quote(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 2).append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"':  sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20 || c >= 0x7F || c == '{' || c == '}') {
                        // Escaped, so the line stays ASCII-only and holds no raw braces
                        // inside string values.
                        sb.append(String.format("\\u%04X", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.append('"').toString();
    }

    /**
     * Resolves the names of the variables at the given positions; a position without a name
     * becomes {@code "Feature n"}.
     */
    public static List<String> featureNames(String[] featureNames, int[] positions) {
        List<String> out = new ArrayList<>(positions.length);
        for (int p : positions) {
            out.add(featureNames != null && p >= 0 && p < featureNames.length
                    && featureNames[p] != null ? featureNames[p]
                    : "Feature " + (p + 1)); // 1-based
        }
        return out;
    }
}
