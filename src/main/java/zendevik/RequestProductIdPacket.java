/*
 * Holds a product id read as an unsigned 16-bit value from the first two payload bytes, which the
 * parse method checks exist.
 */
package zendevik;

import app.codec.ByteUtils;

public class RequestProductIdPacket extends ZendevikPacket {

	private final int productId;

	public RequestProductIdPacket(byte[] pl) {
		super(7);
		this.productId = ByteUtils.toUnsignedShort(pl[0], pl[1]);
	}

	@Override
	public String toString() {
		return "ZENDEVIK_RequestProductIdPacket [mProductId=" + productId + "]";
	}

}
