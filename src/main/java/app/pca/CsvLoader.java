package app.pca;

import de.daltatec.chemlab.core.Dataset;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/** Robuster CSV-Einleser (Apache Commons CSV) mit Tabulator-/Komma-/Semikolon-Erkennung. */
public final class CsvLoader {

    /** Liest eine CSV-Datei und baut ein {@link Dataset} (Samples × Merkmale). */
    public static Dataset loadDataset(File file) {
        // buildDataset rejects input without a header row plus at least one data row, so an empty
        // or header-only file ends in an IllegalArgumentException.
        return DatasetBuilder.buildDataset(readCsvRows(file));
    }

    /** Liest eine CSV-/TXT-Datei als Zeilen von Feldern (inkl. Header). Erkennt Trennzeichen automatisch. */
    public static List<String[]> readCsvRows(File file) {
        try {
            byte[] bytes = Files.readAllBytes(file.toPath());
            // The text is decoded once up front so that delimiter detection and the parser see the
            // same characters.
            String content = decodeBytes(bytes, defaultEncoding());
            // A UTF-8 BOM survives strict UTF-8 decoding as U+FEFF. It is dropped before the
            // parser sees it, so a quoted first header cell is still read as quoted.
            if (content.startsWith("\uFEFF")) {
                content = content.substring(1);
            }
            // The delimiter comes only from the first non-blank line. A header with fewer
            // separators than the data lines can therefore pick the wrong one.
            char delimiter = detectDelimiter(content);
            // Empty lines are dropped instead of becoming rows, and whitespace around unquoted
            // fields is trimmed before the cells reach DatasetBuilder.
            CSVFormat format = CSVFormat.DEFAULT.builder()
                    .setDelimiter(delimiter)
                    .setIgnoreEmptyLines(true)
                    .setIgnoreSurroundingSpaces(true)
                    .build();

            List<String[]> rows = new ArrayList<>();
            try (CSVParser parser = format.parse(new StringReader(content))) {
                for (CSVRecord rec : parser) {
                    String[] cells = new String[rec.size()];
                    for (int i = 0; i < cells.length; i++) {
                        cells[i] = rec.get(i);
                    }
                    rows.add(cells);
                }
            }
            return rows;
        } catch (IOException ioe) {
            // The checked exception is wrapped so callers need no throws clause.
            throw new UncheckedIOException("Failed to read CSV file: " + file, ioe);
        }
    }

    /** Erkennt das Trennzeichen anhand der ersten nicht-leeren Zeile (Tabulator, Semikolon, Komma). */
    static char detectDelimiter(String content) throws IOException {
        try (BufferedReader br = new BufferedReader(new StringReader(content))) {
            String firstLine = br.readLine();
            while (firstLine != null && firstLine.trim().isEmpty()) {
                firstLine = br.readLine();
            }
            // Empty or whitespace-only content falls back to comma.
            if (firstLine == null) {
                return ',';
            }
            int tab = countChar(firstLine, '\t');
            int semi = countChar(firstLine, ';');
            int comma = countChar(firstLine, ',');
            // Semicolon wins a tie with tab but needs strictly more hits than comma. Tab needs
            // strictly more than both. Example: "a;b,c" has one of each and yields comma.
            if (semi > comma && semi >= tab) {
                return ';';
            }
            if (tab > comma && tab > semi) {
                return '\t';
            }
            return ',';
        }
    }

    private static int countChar(String s, char c) {
        int count = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == c) {
                count++;
            }
        }
        return count;
    }

    /**
     * Dekodiert Bytes robust: UTF-16 anhand des BOM, sonst strikt UTF-8, sonst strikt die bevorzugte
     * Kodierung, sonst Windows-1252.
     */
    static String decodeBytes(byte[] bytes, Charset preferred) {
        // The UTF-16 BOMs are checked first because ASCII text in UTF-16 contains zero bytes,
        // which also pass as valid UTF-8 and would decode to text full of NULs. Starting at offset
        // 2 leaves the BOM out of the result. UTF-16 without a BOM is not recognised.
        if (bytes.length >= 2) {
            int b0 = bytes[0] & 0xFF;
            int b1 = bytes[1] & 0xFF;
            if (b0 == 0xFF && b1 == 0xFE) {
                return new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16LE);
            }
            if (b0 == 0xFE && b1 == 0xFF) {
                return new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16BE);
            }
        }
        try {
            // Strict decoding throws on the first malformed sequence instead of substituting, so a
            // failure hands over to the next candidate.
            return decodeStrict(bytes, StandardCharsets.UTF_8);
        } catch (CharacterCodingException ignored) {
            // nicht gültiges UTF-8
        }
        // The preferred charset is skipped when it is null, is UTF-8 (already tried) or is the
        // fallback (tried last anyway).
        if (preferred != null && !StandardCharsets.UTF_8.equals(preferred) && !FALLBACK_CHARSET.equals(preferred)) {
            try {
                return decodeStrict(bytes, preferred);
            } catch (CharacterCodingException ignored) {
            }
        }
        // This constructor substitutes characters it cannot map instead of throwing, so decoding
        // always ends here with some text.
        return new String(bytes, FALLBACK_CHARSET);
    }

    private static String decodeStrict(byte[] bytes, Charset charset) throws CharacterCodingException {
        return charset.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString();
    }

    /** Native Ziel-Kodierung: Property {@code native.encoding}, sonst Default-Charset. */
    static Charset defaultEncoding() {
        // An unknown name in native.encoding falls through to the JVM default charset.
        String nativeEnc = System.getProperty("native.encoding");
        if (nativeEnc != null) {
            try {
                return Charset.forName(nativeEnc);
            } catch (IllegalArgumentException ignored) {
                // ungültiger Kodierungsname
            }
        }
        return Charset.defaultCharset();
    }

    /** Fallback-Kodierung für Dateien, die sich nicht anders dekodieren lassen. */
    private static final Charset FALLBACK_CHARSET = Charset.forName("windows-1252");
}
