/*
 * Adapts a non-null byte array to Glide's Resource interface, reporting the array length as its
 * size; recycle releases nothing.
 */
package app.resource;

import com.bumptech.glide.load.engine.Resource;
import app.util.Preconditions;

public class BytesResource implements Resource<byte[]> {
	private final byte[] data;

	public BytesResource(byte[] bytes) {
		// Null throws NullPointerException.
		data = Preconditions.checkNotNull(bytes);
	}
	@Override
	public byte[] get() {
		return data;
	}

	@Override
	public int getSize() {
		return data.length;
	}

	@Override
	public void recycle() { }

	@Override
	public Class<byte[]> getResourceClass() {
		return byte[].class;
	}
}
