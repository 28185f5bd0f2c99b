package app.pca;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

/**
 * The day as time-limited licences see it. The latest day the module ran is recorded in several
 * places (the user folder, the licence-state folder, ProgramData where there is one, and the user
 * preferences, which are the registry on Windows), so that setting the computer's clock back does
 * not win back evaluation days: the observed day never goes backwards.
 */
public final class TrialClock {

    private static final String FILE_NAME = "trial-day";
    private static final String PREF_NODE = "de/daltatec/chemlab/trial";
    private static final String PREF_KEY = "observedDay";

    private static TrialClock current;

    private final List<Path> files = new ArrayList<>();
    private ScheduledExecutorService ticker;

    private TrialClock() {
        files.add(Path.of(System.getProperty("user.home", "."), ".chemlab", FILE_NAME));
        files.add(LicenseStore.configDirectory(Constants.PRODUCT_NAME, Constants.PUBLISHER).resolve(FILE_NAME));
        String programData = System.getenv("ProgramData");
        if (programData != null && !programData.isBlank()) {
            files.add(Path.of(programData, Constants.PUBLISHER, Constants.PRODUCT_NAME, FILE_NAME));
        }
    }

    /** The clock of this run. */
    public static synchronized TrialClock current() {
        if (current == null) {
            current = new TrialClock();
        }
        return current;
    }

    /** Today, or the latest day recorded before if the computer's clock is behind it. */
    public LocalDate observedDay() {
        LocalDate today = LocalDate.now();
        LocalDate last = lastRecorded();
        return last != null && last.isAfter(today) ? last : today;
    }

    /** Whether the computer's date is earlier than a day the module already ran on. */
    public boolean isClockBehind() {
        LocalDate last = lastRecorded();
        return last != null && LocalDate.now().isBefore(last);
    }

    /**
     * Records the observed day in every place that takes it.
     *
     * @return whether at least one place took it; without one the clock cannot be kept
     */
    public synchronized boolean record() {
        String day = observedDay().toString();
        boolean kept = false;
        for (Path file : files) {
            try {
                Files.createDirectories(file.getParent());
                Files.writeString(file, day, StandardCharsets.UTF_8);
                kept = true;
            } catch (IOException | RuntimeException notWritable) {
                // another place may take it
            }
        }
        try {
            Preferences node = Preferences.userRoot().node(PREF_NODE);
            node.put(PREF_KEY, day);
            node.flush();
            kept = true;
        } catch (Exception notWritable) {
            // the files may have taken it
        }
        return kept;
    }

    /** Records the day now and again every ten minutes while the module runs past midnight. */
    public synchronized void start() {
        record();
        if (ticker == null) {
            ticker = Executors.newSingleThreadScheduledExecutor(task -> {
                Thread thread = new Thread(task, "trial-clock");
                thread.setDaemon(true);
                return thread;
            });
            ticker.scheduleAtFixedRate(this::record, 10, 10, TimeUnit.MINUTES);
        }
    }

    /** Stops the recording started by {@link #start()} and records the day a last time. */
    public static synchronized void stop() {
        if (current != null && current.ticker != null) {
            current.ticker.shutdownNow();
            current.ticker = null;
            current.record();
        }
    }

    /** The latest day recorded in any place, or {@code null} when none is. */
    private LocalDate lastRecorded() {
        LocalDate last = null;
        List<String> values = new ArrayList<>();
        for (Path file : files) {
            try {
                values.add(Files.readString(file, StandardCharsets.UTF_8).strip());
            } catch (IOException | RuntimeException absent) {
                // not recorded there
            }
        }
        try {
            values.add(Preferences.userRoot().node(PREF_NODE).get(PREF_KEY, ""));
        } catch (RuntimeException absent) {
            // not recorded there
        }
        for (String value : values) {
            try {
                LocalDate day = LocalDate.parse(value);
                if (last == null || day.isAfter(last)) {
                    last = day;
                }
            } catch (DateTimeParseException unreadable) {
                // a damaged entry does not count
            }
        }
        return last;
    }
}
