package app.prefs;

public final class ResourceIds {

	/**
	 * Assigned in the static block, so these are not compile-time constants and are not inlined.
	 */
	public final static int primaryId;
	public final static int secondaryId;

	static {
		primaryId = 2131296334;
		secondaryId = 2131296464;
	}
}
