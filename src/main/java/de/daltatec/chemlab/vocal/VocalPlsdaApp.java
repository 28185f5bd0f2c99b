/*
 * Starts a JavaFX window that runs a classification workflow on a feature table, but only after a
 * launch check, an agreement, and a licence gate have all passed. start() inspects the raw
 * arguments and hands over to runGuarded(), either directly or as the splash callback.
 * runGuarded() wraps runModule(), which runs agreement, licence, data file, pipeline, wizard and
 * window in that order. The licence gate fills demoLicense or evaluationEnd, and runModule later
 * reads them to start the trial clock, pick a notice and build the title. startupState is set
 * first and is reused by every error report. Each refusal or failure inside runModule ends with
 * Platform.exit() and returns.
 */
package de.daltatec.chemlab.vocal;

import de.daltatec.chemlab.app.AppIcons;
import de.daltatec.chemlab.app.BuildStamp;
import de.daltatec.chemlab.app.SplashScreen;
import de.daltatec.chemlab.app.ThemeManager;
import de.daltatec.chemlab.app.WindowPlacement;
import de.daltatec.chemlab.legal.AgreementDialog;
import de.daltatec.chemlab.legal.LegalTexts;
import de.daltatec.chemlab.legal.PrivacyDialog;

import app.pca.AnalysisSession;
import app.pca.DemoFlag;
import app.pca.DemoLicenseManager;
import app.pca.License;
import app.pca.LicenseManager;
import app.pca.MachineIdentity;
import app.pca.OnlineActivation;
import app.pca.TrialClock;
import app.pca.WizardShell;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.List;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Entry point of the ezIMS PLS-DA module started from VOCal.
 *
 * <p>Flow: checks the launch arguments, shows the agreement, runs the demo or
 * full licence gate, reads the {@code .dat} feature table (first program
 * argument, or a file chooser when no argument was passed), and shows the
 * PLS-DA / OPLS-DA workflow in a wizard.
 */
public final class VocalPlsdaApp extends Application {

    /** Valid demo licence when running the demo build, otherwise {@code null}. */
    private DemoLicenseManager.Result demoLicense;

    /** End date of a running evaluation licence, or {@code null} when none is running. */
    private LocalDate evaluationEnd;

    /** Result of the launch check taken before the data file is read. */
    private VocalLaunchCheck.LaunchInfo startupState;

    /** Startup splash, or {@code null} when no splash is shown. */
    private SplashScreen splash;

    /**
     * JavaFX entry point. Demo and full licences take different paths (see
     * {@link #checkDemoLicense}, {@link #checkFullLicense}); everything after
     * the licence check is shared.
     */
    @Override
    public void start(Stage stage) {
        // Applied first, so even the launch-problem alerts shown next use the current theme.
        ThemeManager.applyCurrentTheme();
        // The launch info is kept in a field because launchReport() and the missing-data alert
        // need it later, long after start() has returned.
        startupState = VocalLaunchCheck.inspect(getParameters().getRaw());
        if (!startupState.getRecognised()) {
            // Not started by VOCal: explain and end before any data is read.
            showLaunchProblem(startupState);
            // Platform.exit() does not stop this method, so the return is still needed to keep the
            // splash and module from starting.
            Platform.exit();
            return;
        }
        // Reached only after a recognised launch, so the area set id is never recorded from
        // arguments that failed the check.
        AreaSetIds.setAreaSetId(AreaSetIds.idFromList(getParameters().getRaw()));

        // With a splash, the splash drives the actual work.
        if (SplashScreen.isSplashEnabled()) {
            // The work runs as the splash's callback. In that case runGuarded is not called
            // directly, and splash is only set once show() returns.
            splash = SplashScreen.show(() -> runGuarded(stage));
        } else {
            // Without a splash, the whole module runs synchronously on the JavaFX application
            // thread inside start().
            runGuarded(stage);
        }
    }

    /** Closes the splash if one is showing. */
    private void closeSplash() {
        // splash is null when the splash is disabled, so closing is skipped in that case.
        if (splash != null) {
            splash.close();
        }
    }

    /**
     * Runs the module with a fatal-error backstop: the splash is closed and
     * the failure is reported before the application exits.
     */
    private void runGuarded(Stage stage) {
        // runModule declares no checked exceptions, so catching RuntimeException and Error covers
        // everything that can escape it.
        try {
            runModule(stage);
        } catch (RuntimeException | Error e) {
            e.printStackTrace();
            // The splash is closed before the alert so it cannot cover the dialog. The finally
            // block calls closeSplash() again on every path, including success.
            closeSplash();
            // startupState is already set here because runGuarded only runs after start() has
            // assigned it.
            showStartupFailure(e);
            Platform.exit();
        } finally {
            closeSplash();
        }
    }

    /**
     * The startup workflow: agreement → licence gate → data file → pipeline →
     * wizard shell → notices → show the window.
     */
    private void runModule(Stage stage) {
        // A declined agreement ends the module before any licence state is read or the trial clock
        // starts.
        if (!AgreementDialog.confirmAgreement()) {
            Platform.exit();
            return;
        }
        // The build flag picks exactly one gate. demoLicense is only assigned here, and
        // evaluationEnd is only assigned inside checkFullLicense.
        if (DemoFlag.isDemo()) {
            demoLicense = checkDemoLicense(stage);
            if (demoLicense == null) {
                Platform.exit();
                return;
            }
        } else if (!checkFullLicense(stage)) {
            Platform.exit();
            return;
        }
        // A demo or a running evaluation starts the trial clock; stopped again in stop().
        if (demoLicense != null || evaluationEnd != null) {
            // Only time-limited runs start the clock. A full licence without an evaluation end
            // leaves both fields null and skips it.
            TrialClock.current().start();
        }
        // Returns null when the argument is unreadable, in which case an alert has already been
        // shown, or when the user cancels the chooser.
        Path featureTable = chooseFeatureTable(stage);
        if (featureTable == null) {
            Platform.exit();
            return;
        }

        // Declared outside the try so it is definitely assigned afterwards, since the catch block
        // always returns.
        final AnalysisPipeline.ClassifyResult result;
        try {
            result = AnalysisPipeline.runClassification(featureTable);
        } catch (Exception e) {
            // Falls back to the class name when the message is null or blank; for example, a
            // NullPointerException with no message shows "NullPointerException".
            String reason = e.getMessage() != null && !e.getMessage().isBlank()
                    ? e.getMessage() : e.getClass().getSimpleName();
            showAlert(Alert.AlertType.ERROR, "Could not read the VOCal data file",
                    "ezIMS PLS-DA received the feature table from VOCal but could not read it:\n"
                            + "    " + reason + "\n\n"
                            + "To fix this:\n"
                            + "  1.  In VOCal, check that your measurements are loaded, classified and evaluated.\n"
                            + "  2.  Open ezIMS PLS-DA again from the Modules menu.\n"
                            + "  3.  If it still fails, click \"Copy details\" and send them to support@vendor.example.",
                    launchReport(startupState) + "\n" + VocalLaunchCheck.describeFailure(e));
            Platform.exit();
            return;
        }
        // The warnings list the measurements the pipeline skipped. The notice is only shown when
        // there is at least one.
        if (!result.warnings().isEmpty()) {
            showSkippedMeasurements(result.warnings());
        }
        AnalysisSession session = result.session();
        // The wizard steps and the shell share the same session object produced by the pipeline.
        WizardShell shell = new WizardShell(
                AnalysisPipeline.buildSteps(session), "ezIMS PLS-DA",
                "PLS-DA and OPLS-DA classification for VOCal", session);
        // Demo notice or evaluation notice; at most one of them applies.
        if (demoLicense != null) {
            // The demo notice takes priority; evaluationEnd is never set on the demo path, so only
            // one branch can apply.
            shell.showDemoNotice(demoLicense.daysLeft(), demoLicense.expiresOn(),
                    "support@vendor.example");
        } else if (evaluationEnd != null) {
            // Counts days from the trial clock's observed day, not the system date. For example,
            // an observed day three days before evaluationEnd gives 3.
            long daysLeft = ChronoUnit.DAYS.between(
                    TrialClock.current().observedDay(), evaluationEnd);
            shell.showEvaluationNotice(daysLeft, evaluationEnd, "support@vendor.example");
        }
        ReleaseMenu.offerRelease(shell, stage);

        // Builds the title suffix. A demo with daysLeft 1 gives "(DEMO — 1 day left)" and 2 gives
        // "2 days left". An evaluation shows the day before evaluationEnd, matching the "ended on"
        // text of the EXPIRED dialog.
        stage.setTitle("ezIMS PLS-DA — VOCal Module"
                + (demoLicense != null
                        ? "  (DEMO — " + demoLicense.daysLeft() + " day"
                                + (demoLicense.daysLeft() == 1 ? "" : "s") + " left)"
                        : evaluationEnd != null
                                ? "  (EVALUATION — ends " + evaluationEnd.minusDays(1) + ")"
                                : ""));
        AppIcons.loadIcons(stage);
        // The scene wraps the shell's root node; icons are attached before it so the window never
        // appears without them.
        stage.setScene(new Scene(shell.getRoot()));
        // Placement is restored before show() so the window opens directly at its saved position.
        WindowPlacement.restoreWindow(stage);
        stage.show();
    }

    // ------------------------------------------------------------------
    //  Launch check
    // ------------------------------------------------------------------

    /**
     * Wrong or missing launch: shown before the data file is read. Recovery is
     * always "start it from VOCal".
     */
    private static void showLaunchProblem(VocalLaunchCheck.LaunchInfo info) {
        // A named data file that cannot be read takes precedence over the other launch problems
        // and gets the more specific missing-data guidance.
        if (info.hasDataFile() && readablePath(info.getDataFile()) == null) {
            showMissingDataAlert(info);
            return;
        }
        // Reached when there is no unreadable data file. With no arguments at all, the user gets a
        // plain guide instead of a technical report.
        if (!info.hasArguments()) {
            // Plain start without any arguments.
            Alert guide = new Alert(Alert.AlertType.INFORMATION, VocalLaunchCheck.noArgumentsGuide(), ButtonType.OK);
            guide.setTitle("ezIMS PLS-DA — VOCal Module");
            guide.setHeaderText("Please start this module from VOCal");
            // The minimum width keeps the guide text from being squeezed into a narrow default
            // dialog.
            guide.getDialogPane().setMinWidth(560);
            guide.showAndWait();
            return;
        }
        // Arguments were passed but not recognised, so a copyable launch report is attached for
        // support.
        showAlert(Alert.AlertType.INFORMATION,
                "ezIMS PLS-DA did not recognise VOCal",
                VocalLaunchCheck.contactMessage("support@vendor.example"),
                launchReport(info));
    }

    /** Reports an unexpected failure while the module was starting. */
    private void showStartupFailure(Throwable cause) {
        // The alert is guarded because the failure being reported may also break dialog creation.
        // Swallowing it lets runGuarded still reach Platform.exit().
        try {
            showAlert(Alert.AlertType.ERROR, "ezIMS PLS-DA could not start",
                    "Something unexpected stopped the module while it was opening. Your project and data in VOCal are not affected.\n\n"
                            + "To fix this:\n"
                            + "  1.  Close the module and open ezIMS PLS-DA again from the Modules menu.\n"
                            + "  2.  If it happens again, restart VOCal and try once more.\n"
                            + "  3.  If it still fails, click \"Copy details\" and send them to support@vendor.example.",
                    launchReport(startupState) + "\n" + VocalLaunchCheck.describeFailure(cause));
        } catch (RuntimeException | Error ignored) {
            // Nothing left to report on; the stack trace was already printed.
        }
    }

    /** Launch facts for the alerts and support reports. */
    private static String launchReport(VocalLaunchCheck.LaunchInfo launch) {
        // The report gets a build label that distinguishes demo and full builds, so support can
        // tell them apart from the copied text.
        return VocalLaunchCheck.buildReport(launch,
                "1.11.2" + (DemoFlag.isDemo() ? " (demo)" : " (full)"));
    }

    /** Alert with a message and a copyable panel of technical details. */
    private static void showAlert(Alert.AlertType type, String header, String body,
                                  String technicalDetails) {
        // The content text is left empty because the dialog pane's content is replaced below by
        // the custom VBox.
        Alert alert = new Alert(type, "", ButtonType.OK);
        alert.setTitle("ezIMS PLS-DA — VOCal Module");
        alert.setHeaderText(header);
        Label bodyLabel = new Label(body);
        bodyLabel.setWrapText(true);
        TextArea detailsArea = new TextArea(technicalDetails);
        detailsArea.setEditable(false);
        // The details area is read-only and skipped by focus traversal, so keyboard focus stays on
        // the OK button.
        detailsArea.setFocusTraversable(false);
        detailsArea.setWrapText(true);
        detailsArea.setPrefRowCount(8);
        Button copyBtn = new Button("Copy details");
        // Copies the original details string to the system clipboard. The button label then
        // changes to confirm the copy.
        copyBtn.setOnAction(e -> {
            ClipboardContent detailsContent = new ClipboardContent();
            detailsContent.putString(technicalDetails);
            Clipboard.getSystemClipboard().setContent(detailsContent);
            copyBtn.setText("Copied ✓");
        });
        VBox content = new VBox(10, bodyLabel, detailsArea, copyBtn);
        content.setPrefWidth(600);
        alert.getDialogPane().setContent(content);
        alert.getDialogPane().setMinWidth(640);
        alert.showAndWait();
    }

    /** JavaFX lifecycle hook: stops the trial clock. */
    @Override
    public void stop() {
        // JavaFX calls this on shutdown after Platform.exit(), including on paths where the trial
        // clock was never started.
        TrialClock.stop();
    }

    // ------------------------------------------------------------------
    //  Time-limited licences — messages
    // ------------------------------------------------------------------

    /** Text shown when the computer's date and time went backwards. */
    static String clockBehindMessage() {
        // In this text block, a trailing backslash joins source lines into one paragraph and the
        // empty line becomes a paragraph break. Both the full and demo CLOCK_BEHIND cases use it.
        return """
               This computer's date and time are earlier than the last time the module ran. \
               Correct the date and time and start the module again.

               If the date and time are already correct, please contact support@vendor.example.""";
    }

    /** Text shown when the licence state cannot be stored in any location. */
    static String storageFailureMessage() {
        // Used only for the full-install NOT_PERSISTABLE case; the demo dialog has its own wording
        // for the same status.
        return """
               To run a time-limited license, the module needs to store a small file in \
               your user profile or in ProgramData. It could not write it to any of the \
               locations it uses (your user folder, ProgramData, AppData, or the registry), \
               so it cannot start.

               Please check the permissions of these folders (security software can also \
               block them), or contact support@vendor.example.""";
    }

    // ------------------------------------------------------------------
    //  Source resolution
    // ------------------------------------------------------------------

    private Path chooseFeatureTable(Stage stage) {
        // Normal case: VOCal passes its .dat file as first argument.
        List<String> args = getParameters().getRaw();
        // When arguments exist, only the first one is tried. If it is unreadable, the module
        // reports the missing file instead of falling back to the chooser.
        if (!args.isEmpty()) {
            Path fromArgs = readablePath(args.get(0));
            if (fromArgs != null) {
                return fromArgs;
            }
            showMissingDataAlert(startupState);
            return null;
        }
        // No argument: ask for a .dat file.
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Select a VOCal feature table (.dat)");
        // The filter accepts both .dat and .txt files, so a table saved under either extension can
        // be picked.
        chooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("VOCal feature table", "*.dat", "*.txt"));
        // The splash is closed first so it cannot cover the file chooser.
        closeSplash();
        File selected = chooser.showOpenDialog(stage);
        // A cancelled chooser returns null, which runModule treats as a reason to exit.
        return selected == null ? null : selected.toPath();
    }

    /** The argument as a <em>readable</em> path, otherwise {@code null}. */
    static Path readablePath(String raw) {
        try {
            // Path.of throws InvalidPathException, a RuntimeException, for malformed strings.
            // Files.isReadable returns false for a missing file, so both cases end in null.
            Path path = Path.of(raw);
            return Files.isReadable(path) ? path : null;
        } catch (RuntimeException e) {
            return null; // malformed argument
        }
    }

    /**
     * The data file VOCal was to hand over is missing or unreadable: tells the
     * user how to get VOCal to produce it and shows the expected path.
     */
    private static void showMissingDataAlert(VocalLaunchCheck.LaunchInfo launch) {
        // With no arguments the expected path is shown as an empty line rather than failing on
        // get(0).
        String expected = launch.getArguments().isEmpty() ? "" : launch.getArguments().get(0);
        showAlert(Alert.AlertType.ERROR, "ezIMS PLS-DA didn't receive your data from VOCal",
                "VOCal creates this file when you open the module, but only after you have "
                        + "loaded your measurements and run the evaluation. It looks like there "
                        + "was no evaluated data ready to hand over.\n\n"
                        + "To fix this:\n"
                        + "  1.  In VOCal, load your measurement data.\n"
                        + "  2.  Run the evaluation so the feature table is ready.\n"
                        + "  3.  Then open ezIMS PLS-DA again.\n\n"
                        + "Please do not put this file into the plugins folder yourself — VOCal "
                        + "replaces it every time the module opens, so a file placed by hand is "
                        + "always overwritten.\n\n"
                        + "If it still does not open after you have loaded and evaluated your "
                        + "data, your antivirus may be removing the file, or your copy of VOCal "
                        + "may be an older version — please click \"Copy details\" and send "
                        + "them to support@vendor.example.\n\n"
                        + "Expected file:\n" + expected,
                launchReport(launch));
    }

    // ------------------------------------------------------------------
    //  License check (full installs)
    // ------------------------------------------------------------------

    /**
     * Runs the full-install license gate. A failed local check with a locally
     * stored key first gets one online validation; an update not covered by
     * the installed licence gets one fresh validation. Returns {@code true}
     * when the workflow may proceed; {@code false} if the user cancelled.
     */
    boolean checkFullLicense(Stage stage) {
        // The machine id is read once and reused for every check, dialog and import comparison
        // during this gate.
        String machineId = MachineIdentity.id();
        // The check weighs the licence against this module's tag and the build's release date.
        LicenseManager.Check check = LicenseManager.check(AnalysisPipeline.MODULE_TAG,
                BuildStamp.RELEASE_DATE, machineId);
        OnlineActivation.Result problem = null;

        // Online validation is attempted only when the local check failed, online licensing is
        // available, and a key is stored locally.
        if (check.state() != LicenseManager.State.OK
                && OnlineActivation.isLicensed() && OnlineActivation.hasLocalLicense()) {
            // problem keeps the online result even when it succeeds. handleLicenseProblem treats
            // an OK result as no problem, so only a failed validation changes the dialog text.
            problem = LicenseCheckDialog.runLicenseCheck(OnlineActivation::validate);
            if (problem.isOk()) {
                // A validated licence is stored and the check repeated, so the following steps see
                // the renewed state.
                LicenseManager.store(problem.getLicense());
                check = LicenseManager.check(AnalysisPipeline.MODULE_TAG, BuildStamp.RELEASE_DATE, machineId);
            }
        }

        // A network or server failure keeps the installed licence; any other
        // refusal removes it and is reported.
        if (check.state() == LicenseManager.State.UPDATE_REQUIRED
                && LicenseManager.installed() != null) {
            // Runs only when an installed licence does not cover this release. A fresh validation
            // may return a licence with an extended update period.
            OnlineActivation.Result fresh =
                    LicenseCheckDialog.runLicenseCheck(OnlineActivation::validateFresh);
            if (fresh.isOk()) {
                LicenseManager.store(fresh.getLicense());
            } else if (fresh.getStatus() != OnlineActivation.Status.NETWORK
                    && fresh.getStatus() != OnlineActivation.Status.FAILED) {
                // The cast picks the License overload of store for the null argument. The refusal
                // is kept in problem so the dialog can explain it.
                LicenseManager.store((License) null);
                problem = fresh;
            }
            // Rechecked on every branch, so the check reflects whatever the fresh validation
            // stored or removed.
            check = LicenseManager.check(AnalysisPipeline.MODULE_TAG, BuildStamp.RELEASE_DATE, machineId);
        }

        // Each true from the dialog means something may have changed, such as an activation or an
        // import, so the check runs again. A false return ends the gate.
        while (check.state() != LicenseManager.State.OK) {
            if (!handleLicenseProblem(stage, check, machineId, problem)) {
                return false;
            }
            check = LicenseManager.check(AnalysisPipeline.MODULE_TAG,
                    BuildStamp.RELEASE_DATE, machineId);
        }
        // Assigned only once the check is OK; it stays null for a licence without an evaluation
        // period.
        evaluationEnd = check.evaluationEnd();
        return true;
    }

    /**
     * Dialog for a failed {@link LicenseManager#check}. Offers online
     * activation (where available) and licence import.
     *
     * @param problem   result of the failed online validation, or {@code null}
     *                  when none was made
     * @return {@code true} to check again, {@code false} to end the module
     */
    private boolean handleLicenseProblem(Stage stage, LicenseManager.Check check,
                                         String machineId, OnlineActivation.Result problem) {
        final String title;
        final String text;
        switch (check.state()) {
            case WRONG_MACHINE -> {
                title = "License registered to another computer";
                text = "The installed license belongs to a different computer.\n\n"
                        + "Request a license for THIS computer (send the Installation ID below to "
                        + "support@vendor.example), or import a different .lic.";
            }
            // The evaluation end is shown minus one day, so the text names the last day that was
            // still covered.
            case EXPIRED -> {
                title = "Evaluation license expired";
                text = "Your evaluation license for this computer ended on "
                        + check.evaluationEnd().minusDays(1) + ".\n\n"
                        + "Contact support@vendor.example for a permanent license, "
                        + "quoting the Installation ID below, then choose \"Import license…\" "
                        + "and select the .lic file you receive.";
            }
            case CLOCK_BEHIND -> {
                title = "Date and time need correcting";
                text = clockBehindMessage();
            }
            case NOT_PERSISTABLE -> {
                title = "The license state cannot be recorded on this computer";
                text = storageFailureMessage();
            }
            case UPDATE_REQUIRED -> {
                // When updatesUntil is null, the period clause is left out entirely rather than
                // printing "null".
                String until = check.updatesUntil() == null
                        ? "" : " (which ran until " + check.updatesUntil() + ")";
                title = "Update not covered by your license";
                // Identity comparison: when the failing licence is the installed one, the user is
                // told to restart online. Otherwise they are pointed to import a new file.
                if (check.license() != null && check.license() == LicenseManager.installed()) {
                    text = "This update was released on " + BuildStamp.RELEASE_DATE
                            + ", which is newer than your free-update period" + until + ".\n\n"
                            + "Your purchased version keeps working — reinstall it — or purchase "
                            + "an upgrade from support@vendor.example. Once your "
                            + "license has been extended, start the module again while connected "
                            + "to the internet.";
                } else {
                    text = "This update was released on " + BuildStamp.RELEASE_DATE
                            + ", which is newer than your free-update period" + until + ".\n\n"
                            + "Your purchased version keeps working — reinstall it — or purchase "
                            + "an upgrade and import the new .lic below.";
                }
            }
            // Covers every remaining state, including a missing licence.
            default -> {
                // A failed online validation explains itself.
                if (problem != null && !problem.isOk()
                        && problem.getStatus() != OnlineActivation.Status.NOT_ACTIVATED) {
                    title = OnlineActivation.describeStatus(problem.getStatus());
                    text = OnlineActivation.messageFor(problem, false, "support@vendor.example");
                } else if (OnlineActivation.isLicensed()) {
                    title = "License required";
                    text = "This installation has no valid license for the "
                            + "ezIMS PLS-DA module.\n\n"
                            + "Activate online with the license key from your purchase e-mail "
                            + "(internet needed once), or send this computer's Installation ID "
                            + "(below) to support@vendor.example to receive a license "
                            + "file (.lic) and click \"Import license…\".";
                } else {
                    title = "License required";
                    text = "This installation has no valid license for the "
                            + "ezIMS PLS-DA module.\n\n"
                            + "1.  Send this computer's Installation ID (below) to "
                            + "support@vendor.example\n"
                            + "2.  You will receive your license file (.lic) by email\n"
                            + "3.  Click \"Import license…\" and select that file";
                }
            }
        }
        // An unreadable Installation ID replaces every machine-specific refusal.
        boolean brokenComputerId = MachineIdentity.isFallback()
                && (check.state() == LicenseManager.State.WRONG_MACHINE
                    || (check.state() != LicenseManager.State.EXPIRED
                        && check.state() != LicenseManager.State.UPDATE_REQUIRED
                        && check.state() != LicenseManager.State.CLOCK_BEHIND
                        && check.state() != LicenseManager.State.NOT_PERSISTABLE
                        && (problem == null || problem.isOk()
                            || problem.getStatus() == OnlineActivation.Status.NOT_ACTIVATED)));
        // Example: with a fallback machine id, WRONG_MACHINE or a plain missing licence shows the
        // computer-ID message. EXPIRED, UPDATE_REQUIRED, CLOCK_BEHIND, NOT_PERSISTABLE and a real
        // online refusal keep their own text.
        String displayedText = brokenComputerId ? computerIdFailureMessage() : text;
        String displayedTitle = brokenComputerId ? "Computer ID could not be read" : title;
        // The button types are created per call and compared by identity with the chosen button
        // below.
        ButtonType activate = new ButtonType("Activate with license key…");
        ButtonType importLic = new ButtonType("Import license…");
        // The activation button is offered only when online licensing is available; both variants
        // keep the import and close buttons.
        Alert alert = OnlineActivation.isLicensed()
                ? new Alert(Alert.AlertType.INFORMATION, "", activate, importLic, ButtonType.CLOSE)
                : new Alert(Alert.AlertType.INFORMATION, "", importLic, ButtonType.CLOSE);
        alert.setHeaderText(displayedTitle);
        alert.setTitle("ezIMS PLS-DA — VOCal Module");
        // offerCopy is false when the computer-ID message is already shown, so the same hint is
        // not repeated below it.
        alert.getDialogPane().setContent(buildLicenseContent(displayedText, machineId, !brokenComputerId));
        alert.getDialogPane().setMinWidth(OnlineActivation.isLicensed() ? 680 : 600);
        // Closing the dialog without choosing a button counts as CLOSE and ends the module.
        ButtonType choice = alert.showAndWait().orElse(ButtonType.CLOSE);
        if (choice == ButtonType.CLOSE) {
            return false;
        }
        if (choice == activate) {
            // The failed validation's message is passed to the activation dialog, or an empty
            // string when no validation ran. A returned licence is stored before the caller
            // rechecks.
            ActivationDialog.show(null,
                            problem == null ? "" : problem.getMessage())
                    .ifPresent(renewed -> LicenseManager.store(renewed.getLicense()));
            return true;
        }

        // Any choice other than CLOSE or activate is the import button.
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Import license file");
        chooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("License file", "*.lic"),
                new FileChooser.ExtensionFilter("All files", "*.*"));
        File selected = chooser.showOpenDialog(stage);
        // Cancelling the chooser ends the module, the same as closing the dialog.
        if (selected == null) {
            return false;
        }
        try {
            // A readable file that is neither a demo licence nor bound to another machine gets no
            // message here; the recheck in checkFullLicense decides whether it now passes.
            License imported = LicenseManager.readLicense(selected.toPath());
            if (imported.demo()) {
                showError("That is a demo licence",
                        "The file is genuine, but it is a DEMO licence, and this is the full version of the "
                                + "module \u2014 a demo licence cannot unlock it.\n\n"
                                + "Ask support@vendor.example for a full or evaluation licence for "
                                + "this computer (quote the Installation ID) and import that file instead.");
            } else if (!imported.matchesMachine(machineId)) {
                showError("That licence is for another computer",
                        "It was issued for " + imported.machineId()
                                + ", but this computer is " + machineId + ".\n\n"
                                + "Send the ID above to support@vendor.example"
                                + " to get a licence for this computer.");
            }
        } catch (Exception cause) {
            // Read or validation failures are reported and the method still returns true, so the
            // dialog reappears after the recheck.
            showError("License could not be imported", cause.getMessage());
        }
        return true; // re-check happens in checkFullLicense
    }

    /** Full-install message for a computer ID that could not be read on this start. */
    static String computerIdFailureMessage() {
        return "This computer's Installation ID could not be read on this start, so the module "
                + "cannot recognise any license on this start. If you already have a license, "
                + "it is not the problem.\n\n"
                + "Restart the computer and start the module again. If it persists, contact "
                + "support@vendor.example.";
    }

    /** License-dialog content: message + copyable machine id + the legal links. */
    private static VBox buildLicenseContent(String text, String machineId, boolean offerCopy) {
        Label label = new Label(text);
        label.setWrapText(true);

        // With a fallback id, a read-only placeholder is shown instead of the id, and no copy
        // button is offered, since there is nothing meaningful to send.
        if (MachineIdentity.isFallback()) {
            TextField noId = new TextField("could not be read");
            noId.setEditable(false);
            noId.setFocusTraversable(false);
            Label noIdCaption = new Label("This computer's Installation ID:");
            VBox box = new VBox(10, label, noIdCaption, noId);
            // The hint is added only when the main text is not already the computer-ID message.
            if (offerCopy) {
                Label hint = new Label("This computer's Installation ID could not be read, so no license file can match it on this start. Restart the computer and start the module again. If it persists, contact support@vendor.example.");
                hint.setWrapText(true);
                box.getChildren().add(hint);
            }
            addLegalLinks(box);
            box.setPrefWidth(560);
            return box;
        }

        TextField idField = new TextField(machineId);
        idField.setEditable(false);
        idField.setFocusTraversable(false);
        Button copyBtn = new Button("Copy");
        // Copies the machine id passed in, then relabels the button to confirm the copy.
        copyBtn.setOnAction(e -> {
            ClipboardContent cc = new ClipboardContent();
            cc.putString(machineId);
            Clipboard.getSystemClipboard().setContent(cc);
            copyBtn.setText("Copied ✓");
        });
        HBox idRow = new HBox(8, idField, copyBtn);
        // The id field takes the spare row width so long ids stay visible next to the button.
        HBox.setHgrow(idField, Priority.ALWAYS);
        Label idCaption = new Label("This computer's Installation ID:");
        // The hint text is looked up from the legal texts using the "en" locale.
        Label idHint = new Label(LegalTexts.getMessage("en", "legal.licImport.installationId"));
        idHint.setWrapText(true);
        // Keeps the wrapped hint from being squeezed below its preferred height.
        idHint.setPrefWidth(560);
        idHint.setMinHeight(Region.USE_PREF_SIZE);
        idHint.getStyleClass().add("text-muted");
        VBox box = new VBox(10, label, idCaption, idRow, idHint);
        addLegalLinks(box);
        box.setPrefWidth(560);
        return box;
    }

    /** Appends the agreement and privacy links to a dialog body. */
    private static void addLegalLinks(VBox box) {
        Hyperlink eulaLink = new Hyperlink(LegalTexts.getMessage("en", "legal.link.eula"));
        // The owner window is looked up at click time, once the box is inside a shown dialog.
        eulaLink.setOnAction(e -> AgreementDialog.showViewer(windowOf(box)));
        Hyperlink privacyLink = new Hyperlink(LegalTexts.getMessage("en", "legal.link.privacy"));
        privacyLink.setOnAction(e -> PrivacyDialog.show(windowOf(box)));
        HBox legalRow = new HBox(12, eulaLink, privacyLink);
        box.getChildren().add(legalRow);
    }

    private static Window windowOf(Node node) {
        // Returns null when the node is not attached to a scene, in which case the dialogs open
        // without an owner.
        return node.getScene() == null ? null : node.getScene().getWindow();
    }

    /**
     * Tells the user which measurements were not imported because they have
     * no class assigned in VOCal (at most ten are listed).
     */
    private static void showSkippedMeasurements(List<String> warnings) {
        // Lists at most ten entries. For example, 13 warnings give ten bullet lines followed by "…
        // and 3 more".
        int shown = Math.min(warnings.size(), 10);
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < shown; i++) {
            list.append("  • ").append(warnings.get(i)).append('\n');
        }
        if (warnings.size() > shown) {
            list.append("  … and ").append(warnings.size() - shown).append(" more\n");
        }
        // Singular and plural wording follows the count: one warning gives "1 measurement has …
        // was", and two give "2 measurements have … were".
        Alert alert = new Alert(Alert.AlertType.INFORMATION,
                warnings.size() + (warnings.size() == 1
                        ? " measurement has" : " measurements have")
                        + " no class assigned in VOCal and "
                        + (warnings.size() == 1 ? "was" : "were") + " not imported:\n\n"
                        + list + "\nTo include them, classify the measurements in VOCal "
                        + "(Classify Measurements) and restart the module.",
                ButtonType.OK);
        alert.setHeaderText("Unclassified measurements skipped");
        alert.setTitle("ezIMS PLS-DA — VOCal Module");
        alert.showAndWait();
    }

    private static void showError(String header, String message) {
        // The message is set as the alert's plain content text. The minimum width keeps longer
        // explanations readable.
        Alert alert = new Alert(Alert.AlertType.ERROR, message, ButtonType.OK);
        alert.setHeaderText(header);
        alert.setTitle("ezIMS PLS-DA — VOCal Module");
        alert.getDialogPane().setMinWidth(500);
        alert.showAndWait();
    }

    // ------------------------------------------------------------------
    //  Demo license check
    // ------------------------------------------------------------------

    /**
     * Gates the demo workflow behind a valid demo licence, offering licence
     * import until the check passes or the user gives up.
     *
     * @return the valid result, or {@code null} if the user cancelled
     */
    private DemoLicenseManager.Result checkDemoLicense(Stage stage) {
        // Read once and reused by every retry of the demo dialog and its import comparison.
        String machineId = MachineIdentity.id();
        DemoLicenseManager.Result result = DemoLicenseManager.current();
        // Loops until the demo licence is valid. Each retry re-reads the current state, which may
        // have changed through an import.
        while (!result.isValid()) {
            if (!handleDemoProblem(stage, result, machineId)) {
                return null;
            }
            result = DemoLicenseManager.current();
        }
        return result;
    }

    /**
     * Dialog for an invalid demo installation, offering licence import.
     *
     * @return {@code true} to retry the check, {@code false} to end the module
     */
    private boolean handleDemoProblem(Stage stage, DemoLicenseManager.Result result,
                                      String machineId) {
        final String title;
        final String text;
        switch (result.status()) {
            case WRONG_MACHINE -> {
                title = "Demo license registered to another computer";
                text = "The installed demo license was issued for a different computer and cannot "
                        + "run here.\n\n"
                        + "Email this computer's Installation ID (below) to "
                        + "support@vendor.example to receive a demo license for THIS "
                        + "computer, then import the .lic file you receive.";
            }
            case NOT_PERSISTABLE -> {
                title = "The demo cannot record its licence state on this computer";
                text = "The module could not write its licence state to any of the locations it "
                        + "uses (your user folder, ProgramData, AppData, or the registry), so it "
                        + "cannot run.\n\n"
                        + "This is usually a permissions or security-software restriction. "
                        + "Running VOCal normally (not from a read-only or sandboxed location) "
                        + "fixes it in most cases.\n\n"
                        + "If it persists, contact support@vendor.example.";
            }
            case CLOCK_BEHIND -> {
                title = "Date and time need correcting";
                text = clockBehindMessage();
            }
            case EXPIRED -> {
                title = "Your demo period has ended — purchase the full version";
                text = "Your free evaluation of the ezIMS PLS-DA module ended on "
                        + result.expiresOn().minusDays(1) + ".\n\n"
                        + "Thank you for testing it. To keep using the module — with no time limit "
                        + "and with saving and exporting enabled — please purchase the full "
                        + "version: support@vendor.example\n\n"
                        + "(Received an extended demo license? Import the new .lic below.)";
            }
            default -> {
                title = "Demo license required";
                text = "This demo requires a personal license file (.lic).\n\n"
                        + "1.  Email this computer's Installation ID (below) to "
                        + "support@vendor.example\n"
                        + "2.  You will receive your free demo license file by email\n"
                        + "3.  Click \"Import license…\" and select that file";
            }
        }
        // Unlike the full gate, there is no online result to consider here. A fallback id replaces
        // the text for WRONG_MACHINE and the default statuses, and leaves NOT_PERSISTABLE, EXPIRED
        // and CLOCK_BEHIND with their own messages.
        boolean brokenComputerId = MachineIdentity.isFallback()
                && result.status() != DemoLicenseManager.Status.NOT_PERSISTABLE
                && result.status() != DemoLicenseManager.Status.EXPIRED
                && result.status() != DemoLicenseManager.Status.CLOCK_BEHIND;
        String displayedText = brokenComputerId ? computerIdFailureMessage() : text;
        String displayedTitle = brokenComputerId ? "Computer ID could not be read" : title;
        // The import button is not kept in a variable because, with only two buttons, any choice
        // other than CLOSE means import.
        Alert alert = new Alert(Alert.AlertType.INFORMATION, "",
                new ButtonType("Import license…"), ButtonType.CLOSE);
        alert.setHeaderText(displayedTitle);
        alert.setTitle("ezIMS PLS-DA — Demo activation");
        alert.getDialogPane().setContent(buildLicenseContent(displayedText, machineId, !brokenComputerId));
        alert.getDialogPane().setMinWidth(600);
        if (alert.showAndWait().orElse(ButtonType.CLOSE) == ButtonType.CLOSE) {
            return false;
        }

        FileChooser chooser = new FileChooser();
        chooser.setTitle("Import demo license file");
        chooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("License file", "*.lic"),
                new FileChooser.ExtensionFilter("All files", "*.*"));
        File selected = chooser.showOpenDialog(stage);
        if (selected == null) {
            return false;
        }
        try {
            License imported = LicenseManager.readLicense(selected.toPath());
            // A file without an active trial is rejected. The reason says whether it is an
            // incomplete demo licence or a full-version licence.
            if (!imported.isTrialActive()) {
                String reason = imported.demo()
                        ? "a demo licence missing its validity period or computer binding"
                        : "a FULL-version licence, and this is the demo build \u2014 it unlocks the "
                                + "full version, not the demo";
                showError("That is not a demo licence",
                        "The file is genuine, but it is " + reason + ".\n\n"
                                + "Send your Installation ID to support@vendor.example"
                                + " and import the demo licence you receive in reply.");
            } else if (!imported.matchesMachine(machineId)) {
                showError("That licence is for another computer",
                        "It was issued for " + imported.machineId()
                                + ", but this computer is " + machineId + ".\n\n"
                                + "Send the ID above to support@vendor.example"
                                + " to get a licence for this computer.");
            }
        } catch (Exception cause) {
            // An import failure is reported but still returns true, so the demo dialog appears
            // again with the unchanged status.
            showError("License could not be imported", cause.getMessage());
        }
        return true; // the loop checks the licence again
    }

    public static void main(String[] args) {
        // Application.launch hands args to JavaFX, and they come back through
        // getParameters().getRaw() in start() and chooseFeatureTable().
        launch(args);
    }
}
