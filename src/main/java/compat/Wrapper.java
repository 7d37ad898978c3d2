/*
 * Empty subclass of WrapperBase that declares no members of its own.
 */
package compat;

import base.WrapperBase;

public class Wrapper extends WrapperBase {

}
