package de.daltatec.chemlab.vocal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

class JsonReportTest {

    @Test
    void printsOneAsciiLineWithTheAreaSet() {
        PrintStream original = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // JsonReport takes System.out when it is first used, so the capture is set before that.
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            AreaSetIds.setAreaSetId(" 7 ");
            JsonReport.printJson("spectra.dat", List.of("407", "Peak \"µ\" {1}"));
        } finally {
            System.setOut(original);
            // Resetting the area set to null keeps the " 7 " set here from reaching other tests
            // that read AreaSetIds.
            AreaSetIds.setAreaSetId(null);
        }
        assertEquals("{\"module\":\"ezIMS_PLSDA\",\"version\":\"1.11.2\",\"area_set\":\"7\","
                        + "\"event\":\"selected_variables\",\"source\":\"spectra.dat\",\"count\":2,"
                        + "\"variables\":[\"407\",\"Peak \\\"\\u00B5\\\" \\u007B1\\u007D\"]}"
                        + System.lineSeparator(),
                captured.toString(StandardCharsets.UTF_8));
    }
}
