/*
 * Round-trips 700 bytes through compressBytes and decompressBytes: 300 varied bytes, a 300-byte
 * run of 9, then 100 bytes cycling through 0, 1 and 2.
 */
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class SaveRecordTest
{
	@Test
	public void runLengthCodingRoundTripsLiteralsAndLongRuns()
	{
		byte[] data = new byte[700];
		for (int i = 0; i < 300; i++) data[i] = (byte) (i * 7);
		for (int i = 300; i < 600; i++) data[i] = 9;
		for (int i = 600; i < 700; i++) data[i] = (byte) (i % 3);
		byte[] packed = GameCanvas.compressBytes(data);
		assertArrayEquals(data, GameCanvas.decompressBytes(packed));
	}
}
