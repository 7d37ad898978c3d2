package app.core;

/**
 * Base class of CompatBase.
 */
public class CoreBase {
}
