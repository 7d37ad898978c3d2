/*
 * Subclass of CoreBase that adds no members of its own.
 */
package app.compat;

import app.core.CoreBase;

public class CompatBase extends CoreBase {
}
