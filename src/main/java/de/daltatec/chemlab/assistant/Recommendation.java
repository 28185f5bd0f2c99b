/*
 * Pairs a recommendation's text with its priority; lower priorities sort first.
 */
package de.daltatec.chemlab.assistant;

public record Recommendation(String text, int priority)
{
}
