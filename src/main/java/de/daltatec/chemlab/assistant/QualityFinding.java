package de.daltatec.chemlab.assistant;

/** Eine Warnung nach dem Training — maschinenlesbar via {@link #severity}. */
public record QualityFinding(Severity severity, String title, String message)
{
  /** Ampelfarbe zur Schwere der Warnung. */
  public TrafficLight light()
  {
    // Derived on each call, so it always follows severity.
    return severity.light();
  }
}
