package de.daltatec.chemlab.assistant;

import java.util.ArrayList;
import java.util.List;

/**
 * Endergebnis eines Modelltrainings für die Assistenzschicht.
 * Rein datengetrieben — wird deterministisch aus PlsFitResult
 * und dem Datensatz gebaut ({@link ModelReportBuilder}).
 */
public final class ModelReport
{
  /**
   * Stays GREEN until buildReport assigns it.
   */
  public TrafficLight overallLight = TrafficLight.GREEN;
  public int score; // 0-100
  /** Buchstabennote passend zum Score (A 85–100, B 75–84, C 65–74, D 55–64, F <55). */
  public String grade;
  public String headline;
  public String summary;

  public List<CheckResult> metrics = new ArrayList<>();
  public List<Recommendation> recommendations = new ArrayList<>();
  /**
   * Never empty after buildReport, because the batch-effects warning is always added.
   */
  public List<QualityFinding> warnings = new ArrayList<>();
}
