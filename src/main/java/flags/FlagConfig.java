package flags;

/**
 * Flag configuration created with the FlagManager.
 */
public final class FlagConfig {
}
