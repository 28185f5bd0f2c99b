/*
 * Turns a scanned complexity curve into one chosen grid value and a sentence for the report.
 * select dispatches on the criterion, either to argMin, argMax or argMaxOrNull over one metric of
 * each SearchPoint, or to the one-standard-error rule on balanced error, computed inline. The
 * scans keep the first point that reaches the best finite value, and ComplexitySearch builds its
 * grid in ascending order, so that point holds the smallest parameter value. Non-finite metrics
 * are skipped, so NaN diagnostics never win.
 */
package de.daltatec.chemlab.classify.optimize;

import java.util.List;
import java.util.Locale;
import java.util.function.ToDoubleFunction;

/**
 * Picks the optimal parameter value from a {@link ComplexitySearch.SearchResult} according to a
 * {@link ComplexityCriterion}. Returns the chosen grid value plus a one-line rationale for the
 * report.
 *
 * <p>Ties are broken towards the first, i.e. <b>smallest</b>, grid value.</p>
 */
public final class OptimumSelector {

    /** The chosen grid value plus a short human-readable justification. */
    public record Selection(int index, String message) {
    }

    /** Selects the optimum for {@code criterion}. {@code rows} is only needed for the 1-SE rule
     *  (to estimate the binomial standard error). */
    public static Selection select(final ComplexitySearch.SearchResult result,
                                   final ComplexityCriterion criterion, final int rows) {
        final List<ComplexitySearch.SearchPoint> pts = result.points();
        // With no points there is no grid value to return, so the index falls back to 0, which
        // need not lie inside the swept range.
        if (pts.isEmpty()) {
            return new Selection(0, "No scan points available.");
        }
        return switch (criterion) {
            case MIN_ERROR -> {
                final ComplexitySearch.SearchPoint b = argMin(pts, ComplexitySearch.SearchPoint::errorRate);
                yield new Selection(b.components(), String.format(Locale.ROOT,
                        "Lowest cross-validated error rate (%.3f), taking the smallest tying value.", b.errorRate()));
            }
            case MIN_BER -> {
                final ComplexitySearch.SearchPoint b = argMin(pts,
                        ComplexitySearch.SearchPoint::balancedErrorRate);
                yield new Selection(b.components(), String.format(Locale.ROOT,
                        "Lowest balanced error rate (%.3f), taking the smallest tying value.",
                        b.balancedErrorRate()));
            }
            case MAX_ACCURACY -> {
                final ComplexitySearch.SearchPoint b = argMax(pts, ComplexitySearch.SearchPoint::accuracy);
                yield new Selection(b.components(), String.format(Locale.ROOT,
                        "Highest cross-validated accuracy (%.3f), taking the smallest tying value.", b.accuracy()));
            }
            case MAX_MCC -> {
                final ComplexitySearch.SearchPoint b = argMax(pts, ComplexitySearch.SearchPoint::mcc);
                yield new Selection(b.components(), String.format(Locale.ROOT,
                        "Highest MCC (%.3f), taking the smallest tying value.", b.mcc()));
            }
            case MAX_Q2 -> {
                // Q² is NaN on every point for methods other than PLS-DA and OPLS-DA, so this
                // returns null and triggers the fallback below.
                final ComplexitySearch.SearchPoint b = argMaxOrNull(pts, ComplexitySearch.SearchPoint::q2);
                if (b == null) {
                    // Recurses once with MIN_BER, which never returns null, and prefixes its
                    // message.
                    final Selection fallback = select(result, ComplexityCriterion.MIN_BER, rows);
                    yield new Selection(fallback.index(),
                            "Q\u00B2 is unavailable for this method, so the minimum balanced error "
                                    + "rate was used instead: " + fallback.message());
                }
                yield new Selection(b.components(), String.format(Locale.ROOT,
                        "Highest cross-validated Q\u00B2 (%.3f), taking the smallest tying value.", b.q2()));
            }
            case ONE_SE_BER -> {
                // Minimum over finite balanced error rates only; if none are finite it stays
                // infinite and is reset to 0 below.
                double min = Double.POSITIVE_INFINITY;
                for (final ComplexitySearch.SearchPoint p : pts) {
                    if (Double.isFinite(p.balancedErrorRate())) {
                        min = Math.min(min, p.balancedErrorRate());
                    }
                }
                if (!Double.isFinite(min)) {
                    min = 0.0;
                }
                final double ber = min;
                // Binomial standard error of the minimum rate. For example, ber 0.20 with 100 rows
                // gives sqrt(0.16 / 100) = 0.04, so the threshold is 0.24. With rows of zero or
                // less the error is 0 and the rule reduces to plain minimum BER.
                final double se = rows > 0 ? Math.sqrt(Math.max(0.0, ber * (1.0 - ber)) / rows) : 0.0;
                final double threshold = ber + se;
                // points are ordered small -> large, so the first BER within one SE of the minimum
                // is the smallest acceptable value.
                ComplexitySearch.SearchPoint chosen = pts.get(0);
                for (final ComplexitySearch.SearchPoint p : pts) {
                    // The small tolerance lets a rate that equals the threshold, up to rounding,
                    // still qualify. With the threshold 0.24 and BERs 0.30, 0.23, 0.20 in grid
                    // order, the second point is chosen. If no BER is finite, the first grid point
                    // stays chosen.
                    if (Double.isFinite(p.balancedErrorRate()) && p.balancedErrorRate() <= threshold + 1e-12) {
                        chosen = p;
                        break;
                    }
                }
                yield new Selection(chosen.components(), String.format(Locale.ROOT,
                        "Smallest %s within one standard error of the minimum balanced error rate "
                                + "(%.3f \u00B1 %.3f).", result.title(), ber, se));
            }
        };
    }

    private static ComplexitySearch.SearchPoint argMin(final List<ComplexitySearch.SearchPoint> pts,
                                                       final ToDoubleFunction<ComplexitySearch.SearchPoint> f) {
        // Starting from the first point means a list whose values are all non-finite still yields
        // a point, namely the first.
        ComplexitySearch.SearchPoint best = pts.get(0);
        double bestVal = Double.POSITIVE_INFINITY;
        for (final ComplexitySearch.SearchPoint p : pts) {
            final double v = f.applyAsDouble(p);
            // The strict comparison keeps the earlier point on ties, which gives the
            // smallest-value tie-break.
            if (Double.isFinite(v) && v < bestVal) {
                bestVal = v;
                best = p;
            }
        }
        return best;
    }

    private static ComplexitySearch.SearchPoint argMax(final List<ComplexitySearch.SearchPoint> pts,
                                                       final ToDoubleFunction<ComplexitySearch.SearchPoint> f) {
        ComplexitySearch.SearchPoint best = pts.get(0);
        double bestVal = Double.NEGATIVE_INFINITY;
        for (final ComplexitySearch.SearchPoint p : pts) {
            final double v = f.applyAsDouble(p);
            // Mirrors argMin: only a finite value that is strictly larger replaces the current
            // best.
            if (Double.isFinite(v) && v > bestVal) {
                bestVal = v;
                best = p;
            }
        }
        return best;
    }

    private static ComplexitySearch.SearchPoint argMaxOrNull(final List<ComplexitySearch.SearchPoint> pts,
                                                             final ToDoubleFunction<ComplexitySearch.SearchPoint> f) {
        // Unlike argMax, it starts from null so the caller can tell when no point had a finite
        // value.
        ComplexitySearch.SearchPoint best = null;
        double bestVal = Double.NEGATIVE_INFINITY;
        for (final ComplexitySearch.SearchPoint p : pts) {
            final double v = f.applyAsDouble(p);
            if (Double.isFinite(v) && v > bestVal) {
                bestVal = v;
                best = p;
            }
        }
        return best;
    }
}
