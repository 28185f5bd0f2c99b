package de.daltatec.chemlab.regress.optimize;

import java.util.List;
import java.util.Locale;

/**
 * Strategy for turning a {@link ComplexityScan} into one recommended model
 * complexity. The scan records RMSECV/R²/MAE over the complexity, the
 * criterion chooses a point.
 */
public enum ComplexityCriterion {

    /** Lowest RMSECV anywhere; ties go to the earlier point. */
    GLOBAL_MIN("Global RMSECV minimum") {
        // Returns null when no point has a finite RMSECV.
        @Override
        public ComplexityRecommendation recommend(ComplexityScan.ScanResult scan) {
            List<ComplexityScan.ScanPoint> pts = scan.points();
            int idx = argMinRmse(pts);
            if (idx < 0) return null;
            ComplexityScan.ScanPoint best = pts.get(idx);
            // Locale.ROOT keeps a dot as the decimal separator whatever the default locale.
            return new ComplexityRecommendation(best.complexity(), label(),
                    String.format(Locale.ROOT, "Lowest RMSECV (%.4g) at %s = %d.",
                            best.rmse(), scan.parameterLabel(), best.complexity()));
        }
    },

    /** The first point within 2 % of the best RMSECV. */
    PARSIMONY("Parsimony (within 2% of the minimum)") {
        @Override
        public ComplexityRecommendation recommend(ComplexityScan.ScanResult scan) {
            List<ComplexityScan.ScanPoint> pts = scan.points();
            int idx = argMinRmse(pts);
            if (idx < 0) return null;
            double best = pts.get(idx).rmse();
            // Example: best 0.50 gives threshold 0.51. Points are tested in scan order, which
            // ComplexityScan builds with ascending complexity, so the lowest qualifying complexity
            // wins.
            double threshold = best * 1.02;
            for (ComplexityScan.ScanPoint p : pts) {
                // Non-finite RMSECV values never qualify.
                if (Double.isFinite(p.rmse()) && p.rmse() <= threshold) {
                    return new ComplexityRecommendation(p.complexity(), label(),
                            String.format(Locale.ROOT,
                                    "Simplest model within 2%% of the best RMSECV (%.4g at %s = %d).",
                                    best, scan.parameterLabel(), p.complexity()));
                }
            }
            ComplexityScan.ScanPoint b = pts.get(idx);
            return new ComplexityRecommendation(b.complexity(), label(),
                    String.format(Locale.ROOT, "Best RMSECV (%.4g) at %s = %d.",
                            b.rmse(), scan.parameterLabel(), b.complexity()));
        }
    },

    /** The first interior local RMSECV minimum; falls back to
     *  {@code GLOBAL_MIN} when there is none. */
    FIRST_LOCAL_MIN("First local RMSECV minimum") {
        @Override
        public ComplexityRecommendation recommend(ComplexityScan.ScanResult scan) {
            List<ComplexityScan.ScanPoint> pts = scan.points();
            // Only interior points qualify, so scans with fewer than three points always fall
            // back. Ties with a neighbour count because of <=, so the first point of a flat
            // stretch can be chosen.
            for (int i = 1; i < pts.size() - 1; i++) {
                double prev = pts.get(i - 1).rmse();
                double cur = pts.get(i).rmse();
                double next = pts.get(i + 1).rmse();
                // A missing neighbour value rules the point out instead of counting as a minimum.
                if (Double.isFinite(prev) && Double.isFinite(cur)
                        && Double.isFinite(next) && cur <= prev && cur <= next) {
                    ComplexityScan.ScanPoint p = pts.get(i);
                    return new ComplexityRecommendation(p.complexity(), label(),
                            String.format(Locale.ROOT,
                                    "RMSECV stops improving after %s = %d (RMSECV %.4g).",
                                    scan.parameterLabel(), p.complexity(), p.rmse()));
                }
            }
            return GLOBAL_MIN.recommend(scan);
        }
    };

    private final String label;

    ComplexityCriterion(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    /** The recommended point on the scan, or {@code null} when no point has a finite RMSECV. */
    public abstract ComplexityRecommendation recommend(ComplexityScan.ScanResult scan);

    @Override
    public String toString() {
        return label;
    }

    /** Index of the finite minimum RMSE, or -1 if none — ties break to the earlier point. */
    static int argMinRmse(List<ComplexityScan.ScanPoint> pts) {
        int idx = -1;
        double best = Double.POSITIVE_INFINITY;
        for (int i = 0; i < pts.size(); i++) {
            double r = pts.get(i).rmse();
            if (Double.isFinite(r) && r < best) {
                best = r;
                idx = i;
            }
        }
        return idx;
    }
}
