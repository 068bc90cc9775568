package tasks.sianet.requirement.engine;

/**
 * Stand-in for the requirement engine's enrolment types; M is the one a requirement is available for
 * by default.
 */
public enum EngineValues {
	M
}
