// Stand-in for the app's backend (not served): the small PNG pictures that the replacement server
// answers at the TV-logo address (one plain colour per channel name).
package backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Png {
	private Png() {
	}

	/** A size x size RGB picture: a frame and a fill whose colour comes from the name. */
	static byte[] logo(String name, int size) {
		int hash = name == null ? 0 : name.hashCode();
		int r = 64 + ((hash >> 16) & 0x7f);
		int g = 64 + ((hash >> 8) & 0x7f);
		int b = 64 + (hash & 0x7f);
		byte[] raw = new byte[size * (1 + size * 3)];
		int pos = 0;
		for (int y = 0; y < size; y++) {
			raw[pos++] = 0;
			for (int x = 0; x < size; x++) {
				boolean frame = x < 2 || y < 2 || x >= size - 2 || y >= size - 2;
				raw[pos++] = (byte) (frame ? 255 : r);
				raw[pos++] = (byte) (frame ? 255 : g);
				raw[pos++] = (byte) (frame ? 255 : b);
			}
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
			ByteArrayOutputStream header = new ByteArrayOutputStream();
			writeInt(header, size);
			writeInt(header, size);
			header.write(new byte[] { 8, 2, 0, 0, 0 });
			chunk(out, "IHDR", header.toByteArray());
			ByteArrayOutputStream packed = new ByteArrayOutputStream();
			DeflaterOutputStream deflater = new DeflaterOutputStream(packed);
			deflater.write(raw);
			deflater.close();
			chunk(out, "IDAT", packed.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		writeInt(out, data.length);
		byte[] typeBytes = type.getBytes("ISO-8859-1");
		out.write(typeBytes);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(data);
		writeInt(out, (int) crc.getValue());
	}

	private static void writeInt(ByteArrayOutputStream out, int value) {
		out.write((value >>> 24) & 0xff);
		out.write((value >>> 16) & 0xff);
		out.write((value >>> 8) & 0xff);
		out.write(value & 0xff);
	}
}
