package app.diagnostic;

/**
 * Diagnostic support held by SensorDiagnosticHelper.
 */
public class DiagnosticHelper {
}
