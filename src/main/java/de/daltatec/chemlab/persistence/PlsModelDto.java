/*
 * Mirrors the thirteen fields of a trained PlsModel as public fields. fromModel copies each field
 * from the model, and toModel copies each one back into a new PlsModel. Arrays and the class-name
 * list are assigned by reference, not copied, so the DTO and the model share them.
 */
package de.daltatec.chemlab.persistence;

import de.daltatec.chemlab.core.PlsModel;

import java.util.List;

/**
 * Serialisierungsformat für ein trainiertes PLS-DA-/OPLS-DA-Modell.
 */
final class PlsModelDto {

    public boolean opls;
    public List<String> classNames;
    public double[] xCenter;
    public double[] xScale;
    public double[] yCenter;
    public double[][] b;
    public double[][] wStar;
    public double[][] wOsc;
    public double[][] pOsc;
    public double[] scoreVar;
    public double residualSd;
    public int nPredictive;
    public int nOrthogonal;

    /**
     * Leaves every field at its default (null, false or 0) until it is set.
     */
    public PlsModelDto() {
    }

    /** Serialisiert ein trainiertes {@link PlsModel} in das DTO-Format. */
    static PlsModelDto fromModel(PlsModel m) {
        PlsModelDto d = new PlsModelDto();
        d.opls = m.opls;
        d.classNames = m.classNames;
        d.xCenter = m.xCenter;
        d.xScale = m.xScale;
        d.yCenter = m.yCenter;
        d.b = m.b;
        d.wStar = m.wStar;
        d.wOsc = m.wOsc;
        d.pOsc = m.pOsc;
        d.scoreVar = m.scoreVar;
        d.residualSd = m.residualSd;
        d.nPredictive = m.nPredictive;
        d.nOrthogonal = m.nOrthogonal;
        return d;
    }

    /** Rekonstruiert das innere {@link PlsModel} aus seinem Disk-Format. */
    PlsModel toModel() {
        // A PlsModel field not listed here would come back at its default after the round trip.
        PlsModel m = new PlsModel();
        m.opls = opls;
        m.classNames = classNames;
        m.xCenter = xCenter;
        m.xScale = xScale;
        m.yCenter = yCenter;
        m.b = b;
        m.wStar = wStar;
        m.wOsc = wOsc;
        m.pOsc = pOsc;
        m.scoreVar = scoreVar;
        m.residualSd = residualSd;
        m.nPredictive = nPredictive;
        m.nOrthogonal = nOrthogonal;
        return m;
    }
}
