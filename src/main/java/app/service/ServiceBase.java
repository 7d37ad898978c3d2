package app.service;

/**
 * Base class of CompatService.
 */
public class ServiceBase {
}
