package org.renvivel.util.archive;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

/**
 * Checksums as NGAS computes them.
 */
public class ChecksumUtil {

	/**
	 * The value of NGAS's ngamsGenCrc32 checksum plug-in: the zlib CRC-32 of the
	 * whole file, as the decimal string of a signed 32-bit integer.
	 */
	public static String calculateNgamsCrc32(String path) throws IOException {
		CRC32 crc = new CRC32();
		byte[] buffer = new byte[65536];
		try (InputStream in = new FileInputStream(path)) {
			int n;
			while ((n = in.read(buffer)) > 0) {
				crc.update(buffer, 0, n);
			}
		}
		return String.valueOf((int) crc.getValue());
	}
}
