/*
 * Subclass of ServiceBase that adds no members of its own.
 */
package app.compat;

import app.service.ServiceBase;

public class CompatService extends ServiceBase {
}
