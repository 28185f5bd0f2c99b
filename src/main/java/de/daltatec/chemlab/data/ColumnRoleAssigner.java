package de.daltatec.chemlab.data;

import de.daltatec.chemlab.assistant.TrafficLight;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Guesses roles from stats and names. ColumnProfiler.profile must have filled stats and type
 * first, otherwise every column looks empty and ends up EXCLUDED.
 */
public final class ColumnRoleAssigner {

    /**
     * Matched with find(), case-insensitively, anywhere in the text: "sample_id" matches, but so
     * do "width" (contains "id") and "profile" (contains "file").
     */
    private static final Pattern ID_PATTERN =
            Pattern.compile("(?i)(id|sample|name|spectrum|file)");
    private static final Pattern TARGET_PATTERN =
            Pattern.compile("(?i)(class|label|target|group|category|diagnosis|outcome)");
    private static final Pattern VALUE_PATTERN =
            Pattern.compile("(?i)(conc|concentration|amount|content|response)");

    /**
     * Assigns column roles from the profiling statistics and the column names,
     * overwriting existing roles. A numeric target with few distinct values is
     * switched to categorical.
     *
     * @return the role summary of the assignment as findings
     */
    public static List<Finding2> assignRoles(DataTable table) {
        if (table == null) {
            throw new IllegalArgumentException("table must not be null");
        }
        List<ColumnInfo> columns = table.getColumns();

        // Base roles from statistics: usable columns start as features;
        // constant/empty columns are excluded; remaining non-numeric columns
        // get demoted to metadata in a last step.
        for (ColumnInfo c : columns) {
            c.role = c.stats.usable ? ColumnRole.FEATURE : ColumnRole.EXCLUDED;
        }

        // Sample identifier: non-numeric column with one distinct value per
        // row, or a name that looks like an ID. At most one.
        for (ColumnInfo c : columns) {
            // Numeric columns never become the sample ID, even with one value per row.
            if (c.role != ColumnRole.FEATURE || c.stats.numeric) continue;
            boolean distinctAll = c.stats.nonMissingCount > 0
                    && c.stats.distinctCount == c.stats.nonMissingCount;
            // The first qualifying column in table order wins; any later candidates remain
            // features or turn into metadata below.
            if (distinctAll || matchesAny(c, ID_PATTERN)) {
                c.role = ColumnRole.SAMPLE_ID;
                break;
            }
        }

        // Target, in order of preference: class-like name with two to twenty
        // distinct values, class-like name with continuous values, value-like
        // name; otherwise the last categorical column with two to twenty
        // distinct values.
        ColumnInfo target = null;
        ColumnInfo continuousTarget = null;
        ColumnInfo valueTarget = null;
        ColumnInfo fallbackCategorical = null;
        for (ColumnInfo c : columns) {
            if (c.role != ColumnRole.FEATURE) continue;
            // Applies to numeric and non-numeric columns alike; both bounds are inclusive.
            boolean fewClasses = c.stats.distinctCount >= 2 && c.stats.distinctCount <= 20;
            boolean continuous = c.stats.numeric && c.stats.distinctCount > 20;
            if (c.type == ColumnType.CATEGORICAL && fewClasses) {
                // Reassigned on every match, so the last qualifying column wins, while the other
                // candidates keep the first match.
                fallbackCategorical = c;
            }
            if (target == null && fewClasses && matchesAny(c, TARGET_PATTERN)) {
                target = c;
            }
            if (continuousTarget == null && continuous && matchesAny(c, TARGET_PATTERN)) {
                continuousTarget = c;
            }
            if (valueTarget == null && (fewClasses || continuous) && matchesAny(c, VALUE_PATTERN)) {
                valueTarget = c;
            }
        }
        if (target == null) {
            target = continuousTarget;
        }
        if (target == null) {
            target = valueTarget;
        }
        if (target == null) {
            target = fallbackCategorical;
        }
        if (target == null) {
            // Last resort: a numeric column with exactly two distinct values.
            for (int i = columns.size() - 1; i >= 0; i--) {
                ColumnInfo c = columns.get(i);
                if (c.role == ColumnRole.FEATURE && c.stats.numeric
                        && c.stats.distinctCount == 2) {
                    target = c;
                    break;
                }
            }
        }
        if (target != null) {
            target.role = ColumnRole.TARGET;
            // Few distinct values mean: interpret the target as categorical.
            if (target.type == ColumnType.NUMERIC && target.stats.distinctCount <= 20) {
                target.type = ColumnType.CATEGORICAL;
            }
        }

        // Remaining non-numeric feature columns become metadata.
        for (ColumnInfo c : columns) {
            // Runs after the ID and target are chosen, so a non-numeric target or ID keeps its
            // role.
            if (c.role == ColumnRole.FEATURE && !c.stats.numeric) {
                c.role = ColumnRole.METADATA;
            }
        }

        return buildSummary(table);
    }

    /** Plain-language summary of the assignment for the import dialog. */
    public static List<Finding2> buildSummary(DataTable table) {
        List<Finding2> out = new ArrayList<>();
        if (table == null) return out;

        ColumnInfo target = table.targetColumn();
        ColumnInfo id = table.sampleIdColumn();
        int features = table.featureCount();
        List<String> metadata = new ArrayList<>();
        int excluded = 0;
        for (ColumnInfo c : table.getColumns()) {
            if (c.role == ColumnRole.METADATA) {
                metadata.add(c.label);
            } else if (c.role == ColumnRole.EXCLUDED) {
                excluded++;
            }
        }

        if (target != null) {
            // Uses the same "numeric and more than 20 distinct" rule as assignRoles to word the
            // target as continuous.
            String detail = target.stats.numeric && target.stats.distinctCount > 20
                    ? "(continuous, " + target.stats.distinctCount + " distinct values)"
                    : "(" + target.stats.distinctCount + " classes)";
            out.add(new Finding2(TrafficLight.GREEN,
                    "Target column: " + target.label + " " + detail));
        } else {
            out.add(new Finding2(TrafficLight.RED,
                    "No target/class column selected — set a column's role to Target in the Columns tab"));
        }
        if (id != null) {
            out.add(new Finding2(TrafficLight.GREEN, "Sample-ID column: " + id.label));
        }
        if (!metadata.isEmpty()) {
            out.add(new Finding2(TrafficLight.YELLOW,
                    "Metadata columns: " + String.join(", ", metadata)));
        }
        if (excluded > 0) {
            out.add(new Finding2(TrafficLight.YELLOW,
                    excluded + " excluded (constant/empty) column(s)"));
        }
        out.add(features > 0
                ? new Finding2(TrafficLight.GREEN, features + " numeric feature columns selected")
                : new Finding2(TrafficLight.RED, "No feature columns selected"));
        return out;
    }

    private static boolean matchesAny(ColumnInfo c, Pattern p) {
        // Checks the label and the original file name, so a renamed column still matches on its
        // name from the file.
        return (c.label != null && p.matcher(c.label).find())
                || (c.name != null && p.matcher(c.name).find());
    }
}
