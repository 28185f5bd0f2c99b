/*
 * Tests Ellipse and KneeFinder on inputs whose answers can be worked out by hand. The ellipse is
 * fitted to four points on the axes, and its angle, diameters and outline are compared with the
 * square roots of the covariance eigenvalues scaled by a chi-square factor. The knee finder must
 * return the expected index for a bent curve and for a straight one.
 */
package de.daltatec.chemlab.engine;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** Confidence ellipses for score plots and the knee of a scree or k-distance curve. */
class GeometryTest {

    @Test
    void confidenceEllipseFollowsTheCovariance() {
        // Covariance diag(2/3, 8/3): the major axis is vertical.
        double[][] points = {{1, 0}, {-1, 0}, {0, 2}, {0, -2}};
        Ellipse.Parameters e = Ellipse.fitEllipse(points, 0.95);
        // The square root of the 95 % chi-square quantile with two degrees of freedom scales each
        // semi-axis, which is the square root of its eigenvalue.
        double factor = Math.sqrt(app.pca.StatDistributions.chiSquareQuantile(0.95, 2));
        assertEquals(Math.PI / 2, e.angle, 1e-12);
        assertEquals(2 * factor * Math.sqrt(8.0 / 3), e.majorDiameter, 1e-6);
        assertEquals(2 * factor * Math.sqrt(2.0 / 3), e.minorDiameter, 1e-6);
        double[][] outline = Ellipse.toPoints(e, 4);
        // Four segments give five points, and the last repeats the first to close the outline.
        assertArrayEquals(outline[0], outline[4], 0);
        // The first outline point lies at the end of the vertical major semi-axis.
        assertEquals(factor * Math.sqrt(8.0 / 3), outline[0][1], 1e-6);
    }

    @Test
    void kneeIsThePointFarthestFromTheChord() {
        assertEquals(2, KneeFinder.findKnee(new double[] {10, 3, 2, 1.5, 1.2, 1}));
        // On a straight line every point lies on the chord, and the expected index is then 1.
        assertEquals(1, KneeFinder.findKnee(new double[] {4, 3, 2, 1}));
    }
}
