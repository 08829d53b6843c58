/*
 * Reads a packed resource, a little-endian header of offsets followed by concatenated chunks,
 * either loading every chunk into memory or fetching each from the resource on demand. The offsets
 * array doubles as the mode flag. While it is set, getChunk reopens the resource and skips to the
 * chunk; once loadChunks clears it, chunks come from memory. Loaded chunks can be appended,
 * removed in pairs or overwritten, and writeTo serialises them back in the same layout. Other
 * methods turn a chunk into a PNG rebuilt from a compact form, a MIDI player or an int array, and
 * two static pickers choose entries at random or in turn from GameCanvas.assetSlots.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class PackedResources {
	/**
	 * Chunk contents once loaded; the static pickers treat them as pairs, an even content chunk
	 * followed by a chunk whose first byte is its value.
	 */
	private byte[][] chunks;
	/**
	 * Absolute positions of each chunk in the resource plus one final end position; null once
	 * chunks are in memory.
	 */
	private int[] offsets;
	private String resourceName;
	private InputStream stream;

	/**
	 * Size of the header: 2 count bytes plus 4 bytes per offset.
	 */
	private int dataOffset;
	/**
	 * One flag per chunk pair, true when that pair has already been picked in the current round.
	 */
	public boolean[] chunkFlags;
	/**
	 * Shared by both pickers; stays -1 until the first in-turn pick made after
	 * GameCanvas.introDone is set.
	 */
	public static int lastChunkIndex = -1;
	/**
	 * Chunk index of the last picked content chunk, always even.
	 */
	public static int selectedIndex;
	public static final byte[] PNG_SIGNATURE = {(byte) 137, 80, 78, 71, 13, 10, 26, 10};
	public static final int[] CRC_TABLE = new int[256];

	/**
	 * Chunk type values written into rebuilt PNGs by buildImage.
	 */
	private static final int IHDR_TYPE = 1229472850;
	private static final int IDAT_TYPE = 1229209940;
	private static final int PLTE_TYPE = 1347179589;
	private static final int IEND_TYPE = 1229278788;
	private static final int tRNS_TYPE = 1951551059;
	private static final int fONT_TYPE = 1716473428;

	private final void openStream() {
		try {
			// Looks up resourceName as a class-path resource; exceptions are swallowed, so a
			// failed open shows up later as failing reads.
			stream = resourceName.getClass().getResourceAsStream(resourceName);
		} catch (Exception exception) {
		}
	}

	private final void closeStream() {
		try {
			if (stream != null) {
				stream.close();
			}
			stream = null;
		} catch (IOException ioException) {
		}
	}

	// Header: 16-bit little-endian count, then that many 32-bit little-endian offsets
	private final void readOffsets() {
		// The header is parsed only once per instance.
		if (offsets != null) {
			return;
		}
		try {
			int count = stream.read() & 0xFF;
			count += (stream.read() & 0xFF) << 8;
			offsets = new int[count];
			byte[] offsetBlock = new byte[count * 4];
			readFully(stream, offsetBlock);
			// Stored offsets are relative to the end of the header, and adding dataOffset makes
			// them absolute; a count of 3 gives dataOffset 14 and two chunks.
			dataOffset = 2 + count * 4;
			for (int i = 0; i < count; i++) {
				offsets[i] = dataOffset + readInt(offsetBlock, i * 4, false);
			}
		} catch (Exception exception) {
		}
	}

	public final void loadChunks() {
		try {
			if (offsets.length > 0) {
				// count offsets delimit count-1 chunks, the last offset marking the end of the
				// data.
				chunks = new byte[offsets.length - 1][];
			}
			if (chunks != null) {
				for (int i = 0; i < chunks.length; i++) {
					chunks[i] = new byte[offsets[i + 1] - offsets[i]];
					// Reads chunks one after another from the current stream position, which must
					// be just after the header, so the chunks must be stored contiguously in
					// offset order.
					readFully(stream, chunks[i]);
				}
			}
			// Clearing offsets switches getChunk and getChunkCount to the in-memory chunks.
			offsets = null;
		} catch (Exception exception) {
		}
	}

	public PackedResources(InputStream inputStream) {
		// Reads the header and all chunks without closing the stream; a null stream leaves the
		// object empty, so getChunkCount returns 0.
		if (inputStream == null) {
			return;
		}
		stream = inputStream;
		readOffsets();
		loadChunks();
		stream = null;
	}

	public PackedResources(String name, boolean preload) {
		resourceName = name;
		openStream();
		readOffsets();
		// Without preload only the header is kept and every getChunk reopens the resource; the
		// stream is closed either way.
		if (preload) {
			loadChunks();
		}
		closeStream();
	}

	public final void release() {
		closeStream();
		if (offsets != null) {
			offsets = null;
		}
		if (chunks != null) {
			for (int i = 0; i < chunks.length; i++) {
				chunks[i] = null;
			}
			chunks = null;
		}
	}

	public final byte[] getChunk(int index) {
		// In memory mode an out-of-range index returns null instead of throwing.
		if (offsets == null && index < chunks.length && index >= 0) {
			return chunks[index];
		}
		if (offsets != null) {
			try {
				byte[] data = new byte[offsets[index + 1] - offsets[index]];
				openStream();
				// skip may move fewer bytes than asked, so it loops on a freshly opened stream
				// until the absolute offset is reached.
				for (long skipped = 0; skipped < offsets[index]; skipped += stream.skip(offsets[index] - skipped)) {
				}
				readFully(stream, data);
				closeStream();
				return data;
			} catch (Exception exception) {
				return null;
			}
		}
		return null;
	}

	public final int getChunkCount() {
		if (offsets == null) {
			if (chunks == null) {
				return 0;
			}
			return chunks.length;
		}
		// Counts chunks, not offsets: one less than the number of stored offsets.
		return offsets.length - 1;
	}

	public static final byte[] pickChunk() {
		PackedResources source;
		int usableHalf;
		int startIndex;
		// Slots 0 to 5 draw from the first half of their pairs, a quarter of the chunks; slot 6
		// draws from all pairs. With 40 chunks that is pairs 0 to 9, or 0 to 19.
		if (GameCanvas.selectedIndex < 6) {
			usableHalf = 0;
			source = GameCanvas.assetSlots[GameCanvas.selectedIndex];
			startIndex = source.getChunkCount() >> 2;
		} else {
			usableHalf = 0;
			source = GameCanvas.assetSlots[6];
			startIndex = source.getChunkCount() >> 1;
		}
		// The flags are sized from source.chunks, so the slot must already be loaded into memory.
		if (source.chunkFlags == null) {
			source.chunkFlags = new boolean[source.chunks.length / 2 + 1];
			for (int i = 0; i < source.chunks.length; i++) {
				source.chunkFlags[i / 2] = false;
			}
		}
		int freeCount = 0;
		int i;
		for (i = 0; i < startIndex; i++) {
			if (source.chunkFlags[i] == false) {
				freeCount++;
			}
		}
		// When every pair in range has been used, the round restarts with all of them free.
		if (freeCount == 0) {
			for (i = usableHalf; i < startIndex; i++) {
				source.chunkFlags[i] = false;
			}
			freeCount = startIndex - usableHalf;
		}
		// k in 1..freeCount selects the k-th unused pair.
		i = GameCanvas.randomBelow(freeCount) + 1;
		int skipCount = i;
		int index;
		for (index = usableHalf; index < startIndex && skipCount != 0; index++) {
			if (source.chunkFlags[index] == false) {
				skipCount--;
			}
		}
		// The loop stops one past the chosen pair, hence the decrement: with flags
		// [true,false,false] and k=2 the loop ends at 3 and the pick is pair 2.
		index--;
		source.chunkFlags[index] = true;
		// After the intro the random pick is still marked used, but the returned pair is taken in
		// turn, cycling back to the start of the range.
		if (GameCanvas.introDone) {
			if (lastChunkIndex == -1) {
				lastChunkIndex = usableHalf;
			} else {
				lastChunkIndex++;
				if (lastChunkIndex >= startIndex) {
					lastChunkIndex = usableHalf;
				}
			}
			index = lastChunkIndex;
		}
		// Converts the pair index to its content chunk index; the value chunk follows it.
		selectedIndex = index * 2;
		return source.getChunk(selectedIndex);
	}

	/**
	 * Works like pickChunk, but slots 0 to 5 use the second quarter of the chunks (pairs 10 to 19
	 * of 40 chunks) and the other case uses all pairs of slot 7.
	 */
	public static final byte[] pickChunkInRange() {
		PackedResources source;
		int usableHalfStart;
		int usableHalfEnd;
		if (GameCanvas.selectedIndex < 6) {
			source = GameCanvas.assetSlots[GameCanvas.selectedIndex];
			usableHalfStart = source.getChunkCount() >> 2;
			usableHalfEnd = (source.getChunkCount() >> 2) * 2;
		} else {
			source = GameCanvas.assetSlots[7];
			usableHalfStart = 0;
			usableHalfEnd = source.getChunkCount() >> 1;
		}
		if (source.chunkFlags == null) {
			source.chunkFlags = new boolean[source.chunks.length / 2 + 1];
			for (int i = 0; i < source.chunkFlags.length; i++) {
				source.chunkFlags[i] = false;
			}
		}
		int freeCount = 0;
		int i;
		for (i = usableHalfStart; i < usableHalfEnd; i++) {
			if (source.chunkFlags[i] == false) {
				freeCount++;
			}
		}
		if (freeCount == 0) {
			for (i = usableHalfStart; i < usableHalfEnd; i++) {
				source.chunkFlags[i] = false;
			}
			freeCount = usableHalfEnd - usableHalfStart;
		}
		i = GameCanvas.randomBelow(freeCount) + 1;
		int skipCount = i;
		int index;
		for (index = usableHalfStart; index < usableHalfEnd && skipCount != 0; index++) {
			if (source.chunkFlags[index] == false) {
				skipCount--;
			}
		}
		index--;
		source.chunkFlags[index] = true;
		if (GameCanvas.introDone) {
			if (lastChunkIndex == -1) {
				lastChunkIndex = usableHalfStart;
			} else {
				lastChunkIndex++;
				if (lastChunkIndex >= usableHalfEnd) {
					lastChunkIndex = usableHalfStart;
				}
			}
			index = lastChunkIndex;
		}
		selectedIndex = index * 2;
		return source.getChunk(selectedIndex);
	}

	public final int getSelectedValue() {
		// Returns the signed first byte of the value chunk paired with the last pick, so values
		// above 127 come back negative; selectedIndex is static, so call this on the slot just
		// picked from.
		return chunks[selectedIndex + 1][0];
	}

	/**
	 * Grows the array by one and stores a copy of data, so later changes to the caller's array
	 * leave the chunk unchanged.
	 */
	public final void appendChunk(byte[] data) {
		int newLength;
		if (chunks == null) {
			newLength = 1;
		} else {
			newLength = chunks.length + 1;
		}
		byte[][] newChunks = new byte[newLength][];
		int i;
		for (i = 0; i < newLength - 1; i++) {
			newChunks[i] = chunks[i];
		}
		newChunks[i] = new byte[data.length];
		System.arraycopy(data, 0, newChunks[i], 0, data.length);
		chunks = newChunks;
	}

	public final void removeChunkPair(int index) {
		// Removes a content chunk and its value chunk: index 3 drops chunks 6 and 7 and shifts the
		// rest down by two.
		int removeIndex = 2 * index;
		byte[][] newChunks = new byte[chunks.length - 2][];
		int i = 0;
		for (i = 0; i < removeIndex; i++) {
			newChunks[i] = chunks[i];
		}
		for (i = removeIndex; i < newChunks.length; i++) {
			newChunks[i] = chunks[i + 2];
		}
		chunks = newChunks;
	}

	public final void setChunk(int pairIndex, byte[] data, int value) {
		chunks[2 * pairIndex] = data;
		// The value chunk must already exist with at least one byte; only that byte is
		// overwritten.
		chunks[2 * pairIndex + 1][0] = (byte) value;
	}

	public final void clearChunks() {
		chunks = new byte[0][];
	}

	public final void writeTo(byte[] output) {
		int chunkCount;
		if (chunks == null) {
			chunkCount = 0;
		} else {
			chunkCount = chunks.length + 1;
		}
		// Writes the layout readOffsets expects: n chunks need n+1 offsets, so lengths 3 and 5
		// give count 3, offsets 0, 3 and 8, and 22 bytes in all, and output must be at least that
		// long.
		byte[] countBytes = toBytes(chunkCount);
		// toBytes is big-endian, so index 3 is the low byte, written first for the little-endian
		// count.
		byte lowByte = (byte) (countBytes[3] & 0xFF);
		byte highByte = (byte) (countBytes[2] & 0xFF);
		int writePos = 0 + 1;
		output[0] = lowByte;
		writePos++;
		output[1] = highByte;
		int runningOffset = 0;
		for (int i = 0; i < chunkCount - 1; i++) {
			byte[] offsetBytes = toBytes(runningOffset);
			for (int j = 0; j < 4; j++) {
				// Reversing the big-endian bytes writes each offset little-endian, relative to the
				// start of the data.
				output[writePos++] = offsetBytes[3 - j];
			}
			runningOffset += chunks[i].length;
		}
		// The final offset is the total data length, marking the end of the last chunk.
		byte[] lastOffsetBytes = toBytes(runningOffset);
		for (int j = 0; j < 4; j++) {
			output[writePos++] = lastOffsetBytes[3 - j];
		}
		for (int i = 0; i < chunkCount - 1; i++) {
			System.arraycopy(chunks[i], 0, output, writePos, chunks[i].length);
			writePos += chunks[i].length;
		}
	}

	// Rebuilds a complete PNG from a stripped chunk: signature, IHDR, chunk types and CRCs are restored
	public final Image buildImage(int chunkIndex, int mode) {
		Image result = null;
		byte[] pngData = getChunk(chunkIndex);
		// The 200 extra bytes must hold everything added back: the signature, the expanded IHDR,
		// the IEND chunk and 8 bytes of type and CRC per record.
		byte[] asset = new byte[pngData.length + 200];
		// Number of palette records that follow the header records.
		byte paletteCount = pngData[0];
		int outputPos = 8;
		int chunkLength = 0;
		boolean skipRest = false;
		int chunkNumber = 0;
		int paletteSeen = 0;
		System.arraycopy(PNG_SIGNATURE, 0, asset, 0, PNG_SIGNATURE.length);
		int i = 1;
		while (i < pngData.length) {
			byte[] textChunk = asset;
			int j = outputPos;
			skipRest = false;
			if (chunkNumber == 0) {
				// The first record holds only width and height; the rest of IHDR is fixed
				chunkLength = 13;
				// Width and height are stored as 16-bit big-endian values and widened to the
				// 32-bit IHDR fields.
				int imageWidth = (pngData[i++] & 255) << 8;
				imageWidth |= pngData[i++] & 255;
				int imageHeight = (pngData[i++] & 255) << 8;
				imageHeight |= pngData[i++] & 255;
				System.arraycopy(toBytes(13), 0, asset, j, 4);
				System.arraycopy(toBytes(IHDR_TYPE), 0, asset, j + 4, 4);
				System.arraycopy(toBytes(imageWidth), 0, asset, j + 8, 4);
				System.arraycopy(toBytes(imageHeight), 0, asset, j + 12, 4);
				j += 16;
				// Fixed IHDR fields: bit depth 8, colour type 3 (palette-indexed) and zero
				// compression, filter and interlace methods.
				asset[j] = 8;
				asset[j + 1] = 3;
				asset[j + 2] = 0;
				asset[j + 3] = 0;
				asset[j + 4] = 0;
				j += 5;
			} else {
				// Each later record is a 4-byte big-endian length followed by its data; the type
				// is chosen from position and length.
				chunkLength = readInt(pngData, i, true);
				int chunkType;
				// For chunk indices below 4 the second record is dropped entirely.
				if (chunkIndex < 4 && chunkNumber == 1) {
					skipRest = true;
					chunkType = fONT_TYPE;
				} else if (paletteSeen < paletteCount) {
					chunkType = PLTE_TYPE;
					paletteSeen++;
					// Only the requested palette is kept
					if (mode != paletteSeen - 1) {
						skipRest = true;
					}
				} else if (chunkLength == 1) {
					chunkType = tRNS_TYPE;
				} else {
					chunkType = IDAT_TYPE;
				}
				if (!skipRest) {
					System.arraycopy(pngData, i, asset, j, 4);
					i += 4;
					j += 4;
					System.arraycopy(toBytes(chunkType), 0, asset, j, 4);
					j += 4;
					System.arraycopy(pngData, i, asset, j, chunkLength);
					j += chunkLength;
					i += chunkLength;
				} else {
					// Skipped records advance past their length field and data without writing
					// anything.
					i += 4 + chunkLength;
				}
			}
			if (!skipRest) {
				// The CRC covers type and data, which start chunkLength+4 bytes before j; for IHDR
				// that is the 17 bytes from the type field.
				System.arraycopy(toBytes(crc32(textChunk, chunkLength + 4, j - chunkLength - 4)), 0, asset, j, 4);
				j += 4;
			}
			if (textChunk == asset) {
				outputPos = j;
			}
			chunkNumber++;
		}
		// Closes the image with an empty IEND chunk and its fixed CRC.
		System.arraycopy(toBytes(0), 0, asset, outputPos, 4);
		System.arraycopy(toBytes(IEND_TYPE), 0, asset, outputPos + 4, 4);
		System.arraycopy(toBytes(-1371381630), 0, asset, outputPos + 8, 4);
		outputPos += 12;
		// Both branches decode the same bytes and differ only in the marker added to
		// GameCanvas.debugLog; a failure returns null.
		if (mode == 0) {
			try {
				result = Image.createImage(asset, 0, outputPos);
			} catch (Exception exception) {
				exception.printStackTrace();
				GameCanvas.debugLog += "/";
				System.out.println("IMAGE " + chunkIndex + " IS WRONG------------------");
			}
		} else {
			try {
				result = Image.createImage(asset, 0, outputPos);
			} catch (Exception exception) {
				exception.printStackTrace();
				GameCanvas.debugLog += ")";
			}
		}
		return result;
	}

	/**
	 * Table-driven CRC over length bytes from offset, starting at all ones and inverted at the end
	 * as PNG chunk CRCs are.
	 */
	public static final int crc32(byte[] data, int length, int offset) {
		int crc = -1;
		int end = length + offset;
		for (int i = offset; i < end; i++) {
			// The mask clears the bits the signed shift copies from the sign, so the shift acts as
			// an unsigned one.
			crc = CRC_TABLE[(crc ^ data[i]) & 255] ^ crc >> 8 & 16777215;
		}
		return ~crc;
	}

	public final Player createPlayer(int chunkIndex) {
		Player result = null;
		try {
			// Any failure, including a missing chunk, returns null.
			ByteArrayInputStream inputStream = new ByteArrayInputStream(getChunk(chunkIndex));
			result = Manager.createPlayer(inputStream, "audio/midi");
			inputStream.close();
		} catch (Exception exception) {
		}
		return result;
	}

	/**
	 * Packs each group of 4 bytes little-endian: bytes 01 02 00 00 give 513.
	 */
	public final int[] toIntArray(int chunkIndex) {
		byte[] chunkData = getChunk(chunkIndex);
		int[] result = new int[chunkData.length / 4];
		int outputIndex = 0;
		int i = 0;
		while (i < chunkData.length) {
			for (int byteIndex = 0; byteIndex < 4; byteIndex++) {
				int byteValue = chunkData[i++];
				// Undoes sign extension so each byte adds 0 to 255 into its own 8 bits.
				if (byteValue < 0) {
					byteValue += 256;
				}
				result[outputIndex] += byteValue << 8 * byteIndex;
			}
			outputIndex++;
		}
		return result;
	}

	/**
	 * With reverse false the first byte is least significant, with reverse true most significant:
	 * bytes 00 00 01 00 give 65536 or 256.
	 */
	public static final int readInt(byte[] data, int offset, boolean reverse) {
		int result = 0;
		int byteOffset = 0;
		if (reverse) {
			byteOffset = 3;
		}
		int shiftDirection = 1;
		if (reverse) {
			shiftDirection = -1;
		}
		for (int i = offset; i < offset + 4; i++) {
			result |= (data[i] & 0xFF) << (byteOffset + shiftDirection * (i - offset)) * 8;
		}
		return result;
	}

	/**
	 * Big-endian, the inverse of readInt with reverse true: 258 becomes 00 00 01 02.
	 */
	public static final byte[] toBytes(int value) {
		byte[] output = new byte[4];
		for (int i = 3; i >= 0; i--) {
			output[i] = (byte) (value & 255);
			value >>= 8;
		}
		return output;
	}

	public static final void readFully(InputStream inputStream, byte[] data) {
		try {
			// Loops because one read may return fewer bytes than asked; exceptions are swallowed,
			// leaving data partly filled.
			for (int offset = 0; offset < data.length; offset += inputStream.read(data, offset, data.length - offset)) {
			}
		} catch (Exception exception) {
		}
	}
}
