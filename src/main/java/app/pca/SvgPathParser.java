/*
 * Turns SVG path-data strings into a list of Drawing.PathSegment values. tokenize splits the
 * string into command letters and doubles, and parsePath walks those tokens while tracking the
 * current point, the subpath start and the last control point. Lines, cubics and closes map
 * straight to segments, quadratics go through Drawing.quadratic, and elliptical arcs are turned
 * into cubic segments by appendArc with the help of arcPoint, ellipseDerivative and angleBetween.
 * Bad data never throws out of parsePath; parsing stops and the segments completed so far are
 * returned.
 */
package app.pca;

import java.util.ArrayList;
import java.util.List;

/**
 * Minimal SVG path-data parser. Stops at the first unknown command or
 * malformed token and returns the segments parsed so far.
 */
final class SvgPathParser {

    /**
     * Returns a new list on each call, and null or blank input gives an empty list. Lowercase
     * commands add their numbers to the current point; uppercase ones add zero.
     */
    static List<Drawing.PathSegment> parsePath(String d) {
        List<Drawing.PathSegment> parsed = new ArrayList<>();
        if (d == null || d.isBlank()) {
            return parsed;
        }
        List<Object> tokens = tokenize(d);
        int i = 0;
        // cx, cy is the current point; sx, sy is the start of the current subpath, which Z
        // restores; lastCpx, lastCpy hold the last cubic or quadratic control point for S and T
        // reflection.
        double cx = 0, cy = 0, sx = 0, sy = 0;
        double lastCpx = 0, lastCpy = 0;
        // command is the active letter and persists across numbers, so repeated argument groups
        // reuse it; previous is the uppercase letter of the last completed segment and controls S
        // and T reflection.
        char command = 0;
        char previous = 0;
        try {
            while (i < tokens.size()) {
                if (tokens.get(i) instanceof Character c) {
                    command = c;
                    i++;
                    // Z takes no numbers, so it completes at once and moves the current point back
                    // to the subpath start. The command stays Z, so a number right after it
                    // reaches the default branch below and ends parsing.
                    if (command == 'Z' || command == 'z') {
                        parsed.add(Drawing.PathSegment.close());
                        cx = sx;
                        cy = sy;
                        previous = 'Z';
                        continue;
                    }
                } else if (command == 0) {
                    i++; // stray number with no command
                    continue;
                } else if (command == 'M') {
                    command = 'L'; // implicit repeated pairs after M
                } else if (command == 'm') {
                    command = 'l';
                }
                boolean rel = Character.isLowerCase(command);
                char upper = Character.toUpperCase(command);
                // Offset for relative forms is the current point for lowercase commands and zero
                // otherwise; arc radii, rotation and flags never get this offset.
                double ox = rel ? cx : 0;
                double oy = rel ? cy : 0;
                switch (upper) {
                    case 'M' -> {
                        cx = ox + num(tokens, i++);
                        cy = oy + num(tokens, i++);
                        // M starts a new subpath, so its point becomes the target of a later Z.
                        sx = cx;
                        sy = cy;
                        parsed.add(Drawing.PathSegment.moveTo(cx, cy));
                    }
                    case 'L' -> {
                        cx = ox + num(tokens, i++);
                        cy = oy + num(tokens, i++);
                        parsed.add(Drawing.PathSegment.lineTo(cx, cy));
                    }
                    // H and V change one coordinate and keep the other, so both still emit a full
                    // lineTo.
                    case 'H' -> {
                        cx = ox + num(tokens, i++);
                        parsed.add(Drawing.PathSegment.lineTo(cx, cy));
                    }
                    case 'V' -> {
                        cy = oy + num(tokens, i++);
                        parsed.add(Drawing.PathSegment.lineTo(cx, cy));
                    }
                    case 'C' -> {
                        double x1 = ox + num(tokens, i++);
                        double y1 = oy + num(tokens, i++);
                        double x2 = ox + num(tokens, i++);
                        double y2 = oy + num(tokens, i++);
                        double ex = ox + num(tokens, i++);
                        double ey = oy + num(tokens, i++);
                        parsed.add(Drawing.PathSegment.cubicTo(x1, y1, x2, y2, ex, ey));
                        // The second control point is kept in absolute form so a following S can
                        // mirror it.
                        lastCpx = x2;
                        lastCpy = y2;
                        cx = ex;
                        cy = ey;
                    }
                    case 'S' -> {
                        // S mirrors the previous cubic's second control point through the current
                        // point, but only right after C or S; otherwise the first control point
                        // equals the current point. Example: last control (8,6) and current point
                        // (10,10) give (12,14).
                        double x1 = (previous == 'C' || previous == 'S') ? 2 * cx - lastCpx : cx;
                        double y1 = (previous == 'C' || previous == 'S') ? 2 * cy - lastCpy : cy;
                        double x2 = ox + num(tokens, i++);
                        double y2 = oy + num(tokens, i++);
                        double ex = ox + num(tokens, i++);
                        double ey = oy + num(tokens, i++);
                        parsed.add(Drawing.PathSegment.cubicTo(x1, y1, x2, y2, ex, ey));
                        lastCpx = x2;
                        lastCpy = y2;
                        cx = ex;
                        cy = ey;
                    }
                    case 'Q' -> {
                        double x1 = ox + num(tokens, i++);
                        double y1 = oy + num(tokens, i++);
                        double ex = ox + num(tokens, i++);
                        double ey = oy + num(tokens, i++);
                        // Drawing.quadratic receives the start point as well as the control point
                        // and the end point.
                        parsed.add(Drawing.quadratic(cx, cy, x1, y1, ex, ey));
                        lastCpx = x1;
                        lastCpy = y1;
                        cx = ex;
                        cy = ey;
                    }
                    case 'T' -> {
                        // T mirrors the last quadratic control point the same way S does, but only
                        // after Q or T. The mirrored point is stored too, so chained T commands
                        // keep reflecting.
                        double x1 = (previous == 'Q' || previous == 'T') ? 2 * cx - lastCpx : cx;
                        double y1 = (previous == 'Q' || previous == 'T') ? 2 * cy - lastCpy : cy;
                        double ex = ox + num(tokens, i++);
                        double ey = oy + num(tokens, i++);
                        parsed.add(Drawing.quadratic(cx, cy, x1, y1, ex, ey));
                        lastCpx = x1;
                        lastCpy = y1;
                        cx = ex;
                        cy = ey;
                    }
                    case 'A' -> {
                        double rx = num(tokens, i++);
                        double ry = num(tokens, i++);
                        double rotation = num(tokens, i++);
                        // Flags are read as whole numbers, and any nonzero value counts as true.
                        boolean largeArc = num(tokens, i++) != 0;
                        boolean sweep = num(tokens, i++) != 0;
                        double ex = ox + num(tokens, i++);
                        double ey = oy + num(tokens, i++);
                        // appendArc may add zero, one or several segments depending on the arc.
                        appendArc(parsed, cx, cy, rx, ry, rotation, largeArc, sweep, ex, ey);
                        cx = ex;
                        cy = ey;
                    }
                    // Any other letter ends parsing with the segments gathered so far.
                    default -> {
                        return parsed;
                    }
                }
                // Recorded only after a segment is fully added, so S and T look at the command
                // just completed.
                previous = upper;
            }
        } catch (IndexOutOfBoundsException | ClassCastException e) {
            return parsed;
        }
        return parsed;
    }

    /**
     * Throws ClassCastException when the token is a Character, which parsePath catches.
     */
    private static double num(List<Object> tokens, int index) {
        return ((Number) tokens.get(index)).doubleValue();
    }

    /**
     * Produces Character tokens for letters and Double tokens for numbers; commas, spaces and
     * other characters only separate them. A sign or a dot starts a new number, so 'M10-5.5.5'
     * gives M, 10, -5.5, 0.5.
     */
    private static List<Object> tokenize(String data) {
        List<Object> tokens = new ArrayList<>();
        int length = data.length();
        int i = 0;
        while (i < length) {
            char c = data.charAt(i);
            if (Character.isLetter(c)) {
                tokens.add(c);
                i++;
            } else if (c == '-' || c == '+' || c == '.' || Character.isDigit(c)) {
                int j = i + 1;
                // Tracks whether a dot or an exponent was seen, so a second dot, or a dot after
                // the exponent, ends the number.
                boolean dot = c == '.';
                boolean exp = false;
                while (j < length) {
                    char n = data.charAt(j);
                    if (Character.isDigit(n)) {
                        j++;
                    } else if (n == '.' && !dot && !exp) {
                        dot = true;
                        j++;
                    } else if ((n == 'e' || n == 'E') && !exp) {
                        exp = true;
                        j++;
                        // An exponent may carry its own sign, as in 1e-3.
                        if (j < length && (data.charAt(j) == '-' || data.charAt(j) == '+')) {
                            j++;
                        }
                    } else {
                        break;
                    }
                }
                try {
                    // Text such as a lone '-' or '1e' fails to parse, and tokenizing then stops
                    // and returns the tokens found so far.
                    tokens.add(Double.parseDouble(data.substring(i, j)));
                    i = j;
                } catch (NumberFormatException e) {
                    return tokens;
                }
            } else {
                // Whitespace, commas and any other characters are skipped.
                i++;
            }
        }
        return tokens;
    }

    /**
     * Converts an SVG elliptical arc into equivalent cubic bezier segments
     * (endpoint-to-center parameterization).
     */
    static void appendArc(List<Drawing.PathSegment> out, double x1, double y1, double rx, double ry,
                          double xAxisRotationDeg, boolean largeArcFlag, boolean sweepFlag,
                          double x2, double y2) {
        // An arc whose endpoints coincide is drawn as nothing, so no segment is added.
        if (x1 == x2 && y1 == y2) {
            return;
        }
        rx = Math.abs(rx);
        ry = Math.abs(ry);
        // A zero radius, after taking absolute values, flattens the ellipse, so a straight line to
        // the end point is used.
        if (rx == 0 || ry == 0) {
            out.add(Drawing.PathSegment.lineTo(x2, y2));
            return;
        }
        double phi = Math.toRadians(xAxisRotationDeg);
        double cosPhi = Math.cos(phi);
        double sinPhi = Math.sin(phi);
        // Rotates the half-difference of the endpoints by -phi into the ellipse's own axes, giving
        // (x1p, y1p), the start point relative to the chord midpoint.
        double dx = (x1 - x2) / 2;
        double dy = (y1 - y2) / 2;
        double x1p = cosPhi * dx + sinPhi * dy;
        double y1p = -sinPhi * dx + cosPhi * dy;
        // Scale up radii that are too small to reach the end point.
        double lambda = (x1p * x1p) / (rx * rx) + (y1p * y1p) / (ry * ry);
        // Example: from (0,0) to (10,0) with rx = ry = 1, x1p is -5 and lambda is 25, so both
        // radii become 5, just large enough to span the chord.
        if (lambda > 1) {
            rx *= Math.sqrt(lambda);
            ry *= Math.sqrt(lambda);
        }
        // Of the two possible centers, sign picks the one that matches the flags; equal flags take
        // the negative root.
        double sign = (largeArcFlag == sweepFlag) ? -1 : 1;
        double num = rx * rx * ry * ry - rx * rx * y1p * y1p - ry * ry * x1p * x1p;
        double den = rx * rx * y1p * y1p + ry * ry * x1p * x1p;
        // den is nonzero because equal endpoints returned early, and clamping at zero absorbs
        // small negative values from rounding after radii scaling. In the example above num is 0,
        // so the center lands on the chord midpoint (5,0).
        double coef = sign * Math.sqrt(Math.max(0, num / den));
        double cxp = coef * (rx * y1p / ry);
        double cyp = coef * (-ry * x1p / rx);
        // Rotates the center back by phi and shifts it to the chord midpoint to get absolute
        // coordinates.
        double cx = cosPhi * cxp - sinPhi * cyp + (x1 + x2) / 2;
        double cy = sinPhi * cxp + cosPhi * cyp + (y1 + y2) / 2;
        // theta1 is the start angle on the unit circle after dividing by the radii; dTheta is the
        // signed sweep from the start vector to the end vector, within -pi..pi before adjustment.
        double theta1 = angleBetween(1, 0, (x1p - cxp) / rx, (y1p - cyp) / ry);
        double dTheta = angleBetween((x1p - cxp) / rx, (y1p - cyp) / ry,
                (-x1p - cxp) / rx, (-y1p - cyp) / ry);
        // Makes the sweep direction match sweepFlag by adding or removing a full turn: false needs
        // a negative sweep and true a positive one.
        if (!sweepFlag && dTheta > 0) {
            dTheta -= 2 * Math.PI;
        } else if (sweepFlag && dTheta < 0) {
            dTheta += 2 * Math.PI;
        }
        // Splits the sweep into pieces of at most 90 degrees so each cubic stays close to the
        // ellipse; a half turn gives 2 segments of pi/2.
        int segments = Math.max(1, (int) Math.ceil(Math.abs(dTheta) / (Math.PI / 2)));
        double delta = dTheta / segments;
        double theta = theta1;
        for (int s = 0; s < segments; s++) {
            double theta2 = theta + delta;
            // Handle length per unit of derivative for a cubic that approximates this sub-arc; for
            // a quarter turn it is 4/3 * tan(pi/8), about 0.552.
            double t = 4.0 / 3.0 * Math.tan((theta2 - theta) / 4.0);
            double[] p1 = arcPoint(cx, cy, rx, ry, cosPhi, sinPhi, theta);
            double[] d1 = ellipseDerivative(rx, ry, cosPhi, sinPhi, theta);
            double[] p2 = arcPoint(cx, cy, rx, ry, cosPhi, sinPhi, theta2);
            double[] d2 = ellipseDerivative(rx, ry, cosPhi, sinPhi, theta2);
            // Control points run along the tangents, forward from the sub-arc start and backward
            // from its end. The start point itself is not added, since the current point already
            // is the arc start.
            out.add(Drawing.PathSegment.cubicTo(
                    p1[0] + t * d1[0], p1[1] + t * d1[1],
                    p2[0] - t * d2[0], p2[1] - t * d2[1],
                    p2[0], p2[1]));
            theta = theta2;
        }
    }

    /**
     * Point on the ellipse at parameter theta, rotated by phi and moved to the center.
     */
    private static double[] arcPoint(double cx, double cy, double rx, double ry,
                                     double cosPhi, double sinPhi, double theta) {
        double x = rx * Math.cos(theta);
        double y = ry * Math.sin(theta);
        return new double[] { cx + cosPhi * x - sinPhi * y, cy + sinPhi * x + cosPhi * y };
    }

    /**
     * Derivative of arcPoint with respect to theta, rotated by phi, which gives the tangent
     * direction for the control handles.
     */
    private static double[] ellipseDerivative(double rx, double ry, double cosPhi, double sinPhi, double theta) {
        double dx = -rx * Math.sin(theta);
        double dy = ry * Math.cos(theta);
        return new double[] { cosPhi * dx - sinPhi * dy, sinPhi * dx + cosPhi * dy };
    }

    /**
     * Signed angle from vector a to vector b: acos of the normalized dot product gives its size,
     * and the sign of the cross product gives its direction.
     */
    private static double angleBetween(double ax, double ay, double bx, double by) {
        double magnitude = Math.hypot(ax, ay) * Math.hypot(bx, by);
        double ratio = (ax * bx + ay * by) / magnitude;
        // Rounding can push the ratio just past ±1, where acos would return NaN.
        ratio = Math.max(-1, Math.min(1, ratio));
        double angle = Math.acos(ratio);
        return (ax * by - ay * bx) < 0 ? -angle : angle;
    }

    /**
     * Only static methods are provided, so no instances are made.
     */
    private SvgPathParser() {
    }
}
