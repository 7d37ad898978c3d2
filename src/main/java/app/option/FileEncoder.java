/*
 * Contract for writing data of type T into a File under given Options, reporting a boolean
 * outcome.
 */
package app.option;

import java.io.File;

public interface FileEncoder<T> {
    boolean encode(T data, File file, Options options);
}
