package de.daltatec.chemlab.vocal;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Locale;

/**
 * Checks how the module was started before anything is read. VOCal starts it with the path
 * of the feature table ({@code .dat}, or {@code .txt}) as first argument; anything else means
 * the module was not started by VOCal. Also builds the texts of the launch and failure alerts.
 */
public final class VocalLaunchCheck {

    private VocalLaunchCheck() {}

    /** What the launch arguments say. */
    public static final class LaunchInfo {
        private final List<String> arguments;
        private final boolean dataFile;
        private final boolean recognised;

        LaunchInfo(List<String> arguments, boolean dataFile, boolean recognised) {
            this.arguments = arguments;
            this.dataFile = dataFile;
            this.recognised = recognised;
        }

        /** Whether VOCal's launch was recognised: a feature table was named and can be read. */
        public boolean getRecognised() {
            return recognised;
        }

        public boolean hasArguments() {
            return !arguments.isEmpty();
        }

        /** Whether the first argument names a feature table, whether or not it exists. */
        public boolean hasDataFile() {
            return dataFile;
        }

        /** The first argument when it names a feature table, otherwise {@code null}. */
        public String getDataFile() {
            return dataFile ? arguments.get(0) : null;
        }

        /** The launch arguments as passed (read-only). */
        public List<String> getArguments() {
            return arguments;
        }
    }

    /** Inspects the raw launch arguments. */
    public static LaunchInfo inspect(List<String> rawArgs) {
        List<String> args = rawArgs == null ? List.of() : List.copyOf(rawArgs);
        if (args.isEmpty()) {
            return new LaunchInfo(args, false, false);
        }
        String first = args.get(0).trim().toLowerCase(Locale.ROOT);
        boolean dataFile = first.endsWith(".dat") || first.endsWith(".txt");
        return new LaunchInfo(args, dataFile, dataFile && VocalPlsdaApp.readablePath(args.get(0)) != null);
    }

    /** Body of the guide shown when the module is started without arguments. */
    public static String noArgumentsGuide() {
        return "ezIMS PLS-DA is a module of VOCal and opens with the measurements you evaluated "
                + "there.\n\n"
                + "  1.  Start VOCal and load your measurements.\n"
                + "  2.  Classify the measurements and run the evaluation.\n"
                + "  3.  Open ezIMS PLS-DA from VOCal's Modules menu.\n\n"
                + "VOCal then hands the feature table to the module.";
    }

    /** Body of the alert for a start with arguments that are not VOCal's. */
    public static String contactMessage(String email) {
        return "The module was started with arguments it does not recognise, so it cannot tell "
                + "which data to open.\n\n"
                + "Please open ezIMS PLS-DA from VOCal's Modules menu. If you did, your copy of VOCal "
                + "may be an older version \u2014 click \"Copy details\" and send them to "
                + email + ".";
    }

    /** The launch facts for a support request (the text behind "Copy details"). */
    public static String buildReport(LaunchInfo info, String version) {
        StringBuilder report = new StringBuilder()
                .append("Module: ezIMS PLS-DA ").append(version).append('\n');
        report.append("Arguments (").append(info.getArguments().size()).append("):");
        for (String arg : info.getArguments()) {
            report.append("\n  ").append(arg);
        }
        report.append('\n');
        if (info.hasDataFile()) {
            report.append("Data file: ").append(info.getDataFile())
                    .append(VocalPlsdaApp.readablePath(info.getDataFile()) != null
                            ? " (readable)" : " (missing or unreadable)")
                    .append('\n');
        }
        report.append("Recognised: ").append(info.getRecognised() ? "yes" : "no").append('\n');
        return report
                .append("Java: ").append(System.getProperty("java.version")).append(" (")
                .append(System.getProperty("java.vendor")).append(")\n")
                .append("OS: ").append(System.getProperty("os.name")).append(' ')
                .append(System.getProperty("os.version")).append(" (")
                .append(System.getProperty("os.arch")).append(")\n")
                .append("Working folder: ").append(System.getProperty("user.dir"))
                .toString();
    }

    /** A failure for a support request: the exception, its causes and the stack trace. */
    public static String describeFailure(Throwable failure) {
        StringWriter trace = new StringWriter();
        failure.printStackTrace(new PrintWriter(trace));
        return trace.toString().strip();
    }
}
