/*
 * Fits a confidence ellipse to two-dimensional points from their sample covariance and turns it
 * back into a closed polygon for drawing. fitEllipse computes mean and covariance, takes the
 * eigenvalues of the 2×2 covariance in closed form and scales their square roots by a chi-square
 * factor; toPoints turns those parameters into outline coordinates. Only the first two entries of
 * each point are read.
 */
package de.daltatec.chemlab.engine;

import app.pca.StatDistributions;

/** Konfidenzellipsen für zweidimensionale Beobachtungen. */
public final class Ellipse {
    /**
     * Diameters are full lengths, twice the semi-axes, and the angle in radians gives the
     * direction of the major axis.
     */
    public static final class Parameters {
        public double centerX;
        public double centerY;
        public double majorDiameter;
        public double minorDiameter;
        public double angle;
        public double confidence;
        public int pointCount;
    }

    public static Parameters fitEllipse(double[][] points, double confidence) {
        int n = points.length;
        // Fewer than three points give null, so callers must handle a missing ellipse.
        if (n < 3) {
            return null;
        }
        double meanX = 0;
        double meanY = 0;
        for (double[] point : points) {
            meanX += point[0];
            meanY += point[1];
        }
        meanX /= n;
        meanY /= n;
        double covXX = 0;
        double covXY = 0;
        double covYY = 0;
        for (double[] point : points) {
            double dx = point[0] - meanX;
            double dy = point[1] - meanY;
            covXX += dx * dx;
            covXY += dx * dy;
            covYY += dy * dy;
        }
        // Divides by n − 1, the sample covariance.
        double denominator = n - 1;
        covXX /= denominator;
        covXY /= denominator;
        covYY /= denominator;
        double trace = covXX + covYY;
        double root = Math.sqrt(((covXX - covYY) / 2) * ((covXX - covYY) / 2) + covXY * covXY);
        // Closed-form eigenvalues of the symmetric 2×2 matrix: half the trace plus or minus the
        // root, so eigen1 is never below eigen2.
        double eigen1 = trace / 2 + root;
        double eigen2 = trace / 2 - root;
        double angle;
        if (Math.abs(covXY) < 1e-12) {
            angle = covXX >= covYY ? 0 : Math.PI / 2;
        } else {
            // For the larger eigenvalue the eigenvector is (covXY, eigen1 − covXX), and atan2
            // gives its direction.
            angle = Math.atan2(eigen1 - covXX, covXY);
        }
        // The scale is the square root of the chi-square quantile for the confidence with 2
        // degrees of freedom, as returned by StatDistributions.
        double factor = Math.sqrt(StatDistributions.chiSquareQuantile(confidence, 2));
        // Clamping at zero keeps rounding from making a tiny negative eigenvalue produce NaN.
        double major = factor * Math.sqrt(Math.max(eigen1, 0));
        double minor = factor * Math.sqrt(Math.max(eigen2, 0));
        Parameters parameters = new Parameters();
        parameters.centerX = meanX;
        parameters.centerY = meanY;
        parameters.majorDiameter = 2 * major;
        parameters.minorDiameter = 2 * minor;
        parameters.angle = angle;
        parameters.confidence = confidence;
        parameters.pointCount = n;
        return parameters;
    }

    /**
     * At least 3 segments are used; the extra last point repeats the first so the outline closes.
     */
    public static double[][] toPoints(Parameters parameters, int segments) {
        int resolution = Math.max(3, segments);
        double a = parameters.majorDiameter / 2;
        double b = parameters.minorDiameter / 2;
        double cosAngle = Math.cos(parameters.angle);
        double sinAngle = Math.sin(parameters.angle);
        double[][] data = new double[resolution + 1][2];
        for (int i = 0; i < resolution; i++) {
            double theta = 2 * Math.PI * i / resolution;
            double x = a * Math.cos(theta);
            double y = b * Math.sin(theta);
            // Rotates the axis-aligned point by the ellipse angle, then shifts it to the center.
            data[i][0] = parameters.centerX + cosAngle * x - sinAngle * y;
            data[i][1] = parameters.centerY + sinAngle * x + cosAngle * y;
        }
        data[resolution] = data[0].clone();
        return data;
    }
}
