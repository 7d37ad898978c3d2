package base;

/**
 * Base class of compat.Wrapper.
 */
public class WrapperBase {
}
