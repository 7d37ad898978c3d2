/*
 * Holds two int constants, assigned once in the static initializer.
 */
package app.prefs;

public final class ResourceIds {

	public final static int settingsVersionId;
	public final static int settingsListId;

	static {
		settingsVersionId = 2131296334;
		settingsListId = 2131296464;
	}
}
