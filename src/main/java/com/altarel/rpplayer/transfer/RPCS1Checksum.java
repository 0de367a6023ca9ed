package com.altarel.rpplayer.transfer;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class calculates the RPCS1 checksum.
 * <p>
 * To calculate the checksum of a file, create a new RPCS1Checksum object,
 * call {@link #start}, update the checksum with the file contents
 * using {@link #update(byte[],int,int)}, and call {@link #end}.
 * <p>
 * Clients should check {@link #getChecksum} after calling {@link #end} to see
 * current checksum value without affecting future updates.
 * <p>
 * A RPCS1 object may be reused, and its data may be preserved by cloning.
 * <p>
 * The class also supports operation on part of a file. In this case, the
 * offset of the data must be set manually using {@link #setOffset}.
 * <p>
 * Finally, there are methods for adding or removing the contribution of a
 * block of data at a given offset to the running checksum, without having
 * to recalculate the checksum of the other data.
 * <p>
 * As a test, there is a static method main that calculates the checksum of
 * a file, optionally starting at a file offset and using a chunk offset in
 * the checksum calculation.
 */
class RPCS1Checksum implements Checksum, Cloneable {

	/////////////////////////////////////////////////////////////////
	// Static values
	/////////////////////////////////////////////////////////////////

	private static final int WORD_SIZE = 4;
	private static final int BUFFER_SIZE = 32 * 1024;
	private static final long MULTIPLIER = 0x01010101L;
	private static final String CHECKSUM_NAME = "rpcs1"; 

	/////////////////////////////////////////////////////////////////
	// Private members
	/////////////////////////////////////////////////////////////////

	// the checksum value
	private long m_checksum;

	// the current data offset in the file
	private long m_offset; // must be multiple of WORD_SIZE

	// number of bytes in m_wordBuffer
	private int m_partialCount; // 0 <= m_partialCount < WORD_SIZE

	// buffer used to hold data until word boundary is reached
	private byte[] m_wordBuffer = new byte[WORD_SIZE];

	/**
	 * Calculates the RPCS1 checksum of a file, starting to read at the file
	 * offset and using the chunk offset in the checksum calculation.
	 * @param file the file to read
	 * @param fileOffset offset in the file at which to start reading data
	 * @param chunkOffset offset of the data used to calculate the checksum
	 * @return a new RPCS1 object
	 * @throws Exception if the file could not be opened, skipped or read
	 */
	public static Checksum calculateCheckSum (File file, long fileOffset, long chunkOffset) throws Exception
	{

		// open the file
		FileInputStream fileInputStream = null;
		try {
			fileInputStream = new FileInputStream(file);
		}
		catch (FileNotFoundException e) {
			throw new Exception("Could not open " + file.getAbsolutePath());
		}

		// seek to the file offset
		try {
			// skip may skip fewer bytes than requested. Its return value is not checked, so the
			// start position is not guaranteed.
			fileInputStream.skip(fileOffset);
		}
		catch (IOException e) {
			fileInputStream.close();
			throw new Exception ("Could not seek to offset " + fileOffset);
		}

		byte[] buffer = new byte[BUFFER_SIZE];
		int count = 0;

		// read the file into the checksum calculator
		final RPCS1Checksum calculator = new RPCS1Checksum ();
		calculator.start();
		// setOffset must come after start, because start resets the offset to zero. The chunk
		// offset must be a multiple of 4, or an IllegalArgumentException is thrown.
		calculator.setOffset(chunkOffset);

		try {
			while ((count = fileInputStream.read(buffer,0,BUFFER_SIZE)) != -1) {
				// Reads may return fewer bytes than the buffer holds. update carries any unaligned
				// tail over to the next call, so chunk sizes do not change the result.
				calculator.update(buffer, count);
			}
			fileInputStream.close();
		}
		catch (IOException e) {
			// The stream is not closed on this path.
			throw new Exception ("io error: " + e.getMessage());
		}

		// The caller must call end() to fold in a trailing partial word. Until then, getChecksum
		// leaves out up to 3 bytes.
		return calculator;

	}

	/**
	 * Calculates the checksum of a part of the given buffer as if it began
	 * at the given chunk offset.
	 * @param buffer buffer to checksum (may not be <code>null</code>)
	 * @param offset index of the first byte to checksum in <code>buffer</code>
	 * @param length number of bytes to checksum (must be > 0)
	 * @param chunkOffset offset of chunk to checksum (may not be < 0)
	 * @return the checksum
	 * @throws IllegalArgumentException if there is an input error
	 */
	private static long computeChecksum (
		byte[] buffer, int offset, int length, long chunkOffset)
		throws IllegalArgumentException
	{

		// check arguments
		if (buffer == null || length <= 0 || chunkOffset < 0 ||
			offset < 0 || offset + length > buffer.length) {
			Log.e ("RPCS1CheckSum",
				"checksum: " + buffer + " " + offset + " " + length
					+ " " + chunkOffset);
			throw new IllegalArgumentException ("invalid argument");
		}

		// there may be a partial word at the end
		boolean hasPartialWord = (length & (WORD_SIZE - 1)) != 0;
		final int byteLength = length;
		final int startOffset = offset;
		length /= WORD_SIZE; // now length is the number of words, not bytes
		// The integer division is exact only because callers keep chunkOffset a multiple of 4. An
		// unaligned offset would be silently rounded down.
		long chunkIndex = chunkOffset / WORD_SIZE; // ditto for the chunk offset
		long checksum = 0;

		// loop over all word-aligned data, assembling each word little-endian
		for (int i = 0; i < length; i++, chunkIndex++) {
			long subChksum = 0L;

			// Byte order is little-endian: bytes 01 02 03 04 make the word 0x04030201. The masks
			// undo sign extension, so byte 0xFF gives 0xFF, not -1.
			subChksum += buffer[offset++] & 0x00FF;
			subChksum += (buffer[offset++] << 8) & 0x0000FF00;
			subChksum += (buffer[offset++] << 16) & 0x00FF0000;
			// The mask is a long literal because an int mask of 0xFF000000 would be negative and
			// sign-extend the top byte into the upper 32 bits.
			subChksum += (buffer[offset++] << 24) & 0xFF000000L;

			// Each word is XORed with its word index times 0x01010101, kept to 32 bits. Word index
			// 2 (byte offset 8) gives 0x02020202. So identical data at different offsets
			// contributes differently.
			final long xorValue = 0x00000000FFFFFFFFL & (chunkIndex * MULTIPLIER);
			subChksum ^= xorValue;
			checksum += subChksum;
		}

		// post-pend the leftover bytes if needed, and include their index in
		// the checksum
		if (hasPartialWord) {
			// This is the count of leftover bytes, 1 to 3. The missing high bytes count as zero,
			// and chunkIndex already points at the word after the last full one.
			int remaining = byteLength - (offset - startOffset);
			long subChksum = 0;

			if (remaining == 3) {
				subChksum += buffer[offset++] & 0x000000FF;
				subChksum += (buffer[offset++] << 8) & 0x0000FF00;	
				subChksum += (buffer[offset++] << 16) & 0x00FF0000;
			} else if (remaining == 2) {
				subChksum += buffer[offset++] & 0x000000FF;
				subChksum += (buffer[offset++] << 8) & 0x0000FF00;
			} else { // single leftover byte
				subChksum += buffer[offset++] & 0x000000FF;
			}
			// The partial word is XORed with the index of the word it would fill, the same as a
			// full word at that position.
			subChksum ^= 0x00000000FFFFFFFFL & (chunkIndex * MULTIPLIER);
			checksum += subChksum;
		}

		// This sum is not truncated, so callers may add or subtract it from a running total. Only
		// getChecksum masks it to 32 bits.
		return checksum;
	}

	/////////////////////////////////////////////////////////////////
	// Implementation
	/////////////////////////////////////////////////////////////////

	/**
	 * Creates a new RPCS1 object.
	 */
	public RPCS1Checksum() {
	}

	/**
	 * Clones this object.
	 * @return a new RPCS1 object that is a copy of ths
	 * @see Cloneable
	 */
	public Object clone () throws CloneNotSupportedException {
		RPCS1Checksum copy = (RPCS1Checksum)super.clone();
		// The word buffer gets its own copy so that updates to the clone do not change this
		// object's pending partial word.
		copy.m_wordBuffer = new byte[WORD_SIZE];
		System.arraycopy (m_wordBuffer, 0, copy.m_wordBuffer, 0, WORD_SIZE);
		return copy;
	}

	/**
	 * Starts a new checksum calculation. Sets offset, current checksum,
	 * and partial count to zero.
	 * <p>
	 * Subsequent calls to {@link #setOffset} must be word aligned.
	 */
	public void start() {
		m_offset = 0;
		m_checksum = 0;
		m_partialCount = 0;
	}

	/**
	 * Convenience method to update the checksum with the contents of a byte[].
	 * @param buf the input bufer
	 * @param length the number of bytes to copy from the input buffer
	 */
	public void update (byte[] buf, int length)
	{ update (buf, 0, length); }

	/**
	 * Updates the checksum. This method works by adding new data to a buffer
	 * of length no longer than a word that contains any leftover word-tail
	 * from the previous update. When the buffer is filled, the checksum is
	 * calculated.
	 * <p>
	 * After the word-aligned data has been added to the checksum, the method
	 * saves the leftover tail, if any, for next time. This tail will be
	 * 0, 1, 2 or 3 bytes long.
	 * <p>
	 * The algorithm for the checksum is:
	 * <p>
	 * <ul>
	 * <li>read 4 bytes as a little-endian 32 bit word
	 * <li>XOR the word with its word index (offset / 4) multiplied by
	 * 0x01010101, truncated to 32 bits
	 * <li>add the result to the checksum
	 * <li>a trailing partial word is treated the same way, with its missing
	 * bytes taken as 0
	 * </ul>
	 * @param buf the input buffer (must not be <code>null</code>)
	 * @param count length of data to read
	 * @param offset start of data to read
	 * @throws IllegalArgumentException if any argument is invalid
	 */
	public void update (byte[] buf, int offset, int count)
		throws IllegalArgumentException
	{

		if (buf == null || count < 0 || offset + count > buf.length) {
			throw new IllegalArgumentException ("invalid argument");
		}

		if (count == 0) {
			return; // nothing to do, quick exit (shouldn't be called!)
		}

		// first, update any partial word so we're all on word boundaries
		if (m_partialCount > 0) {
			// copy enough to fill buffer (could be limited by count)
			int spaceLeft = WORD_SIZE - m_partialCount;  // should be > 0
			int toCopy = Math.min(spaceLeft, count);
			for (int i = 0; i < toCopy; ++i) {
					m_wordBuffer[m_partialCount++] = buf[i + offset];
			}

			// if we didn't fill buffer
			if (spaceLeft > count) {
				return;
			}

			// The filled word buffer is checksummed at m_offset, which is still the offset of this
			// word because a partial word never advances m_offset.
			m_checksum += computeChecksum (m_wordBuffer, 0, WORD_SIZE, m_offset);

			// advance past the completed word
			m_offset += WORD_SIZE;
			count -= spaceLeft;
			offset += spaceLeft;
		}

		// calculate number of bytes past the last whole word in remaining data
		int fullWords = count & (WORD_SIZE - 1);
		count -= fullWords;

		// add this many bytes to the checksum
		if (count > 0) {
			m_checksum += computeChecksum (buf, offset, count, m_offset);
			m_offset += count;
		}

		// copy any remaining bytes to partial word buffer
		if (fullWords > 0) {
			// The tail starts right after the word-aligned part and is copied to the front of the
			// word buffer. The buffer is empty at this point, since any earlier partial word was
			// either completed or the method already returned.
			for (int i = 0, pos = offset + count; i < fullWords; ++i) {
				m_wordBuffer[i] = buf[pos++];
			}
		}
		// This is set even when zero, so that a completed partial word is not counted again.
		m_partialCount = fullWords;
	}

	/**
	 * Subtracts the contribution of the given data at the given offset from
	 * the running checksum.
	 * @param buffer the data to subtract from the checksum
	 * @param length length of buffer to read (assume start at index 0)
	 * @param offset the offset of the data used in the checksum calculation
	 * @see #addPartialChecksum
	 */
	public void removePartialChecksum (byte[] buffer, int length, long offset)
	{ m_checksum -= computeChecksum (buffer, 0, length, offset); }

	/**
	 * Adds the contribution of the given data at the given offset to the
	 * running checksum.
	 * @param buffer the data to add to the checksum
	 * @param length length of buffer to read (assume start at index 0)
	 * @param offset the offset of the data used in the checksum calculation
	 * @see #removePartialChecksum
	 */
	public void addPartialChecksum (byte[] buffer, int length, long offset)
	{ m_checksum += computeChecksum (buffer, 0, length, offset); }

	/**
	 * Finishes the checksum. Updates checksum to include partial word, if any,
	 * and its file offset. Partial count is set to 0.
	 * @return the current checksum
	 */
	public long end() {
		if (m_partialCount > 0) {
			// A trailing partial word is checksummed with its missing bytes taken as zero. Calling
			// end again adds nothing, because the count is reset.
			m_checksum += computeChecksum (m_wordBuffer, 0, m_partialCount, m_offset);
			m_offset += m_partialCount;
			m_partialCount = 0;
		}
		return getChecksum();
	}

	/**
	 * Returns the current checksum
	 * @return the running checksum (lower 32 bits)
	 */
	public long getChecksum() {
		// Only the low 32 bits form the checksum. Overflow of the running long sum does not affect
		// those bits.
		return 0x00000000FFFFFFFFL & m_checksum;
	}

	/**
	 * Return the current checksum as a string
	 * @return the running checksum (as a long string)
	 */
	public String getChecksumString()
	{ return Long.toString (getChecksum()); }

	/**
	 * Sets the current offset.
	 * @param offset the current offset
	 * @throws IllegalArgumentException if the offset is not on a word boundary
	 */
	public void setOffset (long offset)
		throws IllegalArgumentException
	{
		if ((offset & (WORD_SIZE - 1)) != 0) {
			throw new IllegalArgumentException ("offset not on word boundary");
		}
		// Changing the offset does not touch a pending partial word. That word will be checksummed
		// at the new offset.
		m_offset = offset;
	}

	/** Returns the current offset in the file, including any partial word */
	public long getCurrentOffset()
	{ return m_offset + m_partialCount; }

	/** Returns the running checksum without truncation to 32 bits */
	public long getFullChecksum()
	{ return m_checksum; }

	/** Continues a calculation from the given offset and checksum */
	public void restart (long updatedOffset, long checksum) {
		m_offset = updatedOffset;
		m_checksum = checksum;
		// Any pending partial word is dropped, so updatedOffset is expected to be where the next
		// bytes begin.
		m_partialCount = 0;
	}

	public String getName() {
		return CHECKSUM_NAME;
	}

	/**
	 * Utility test method to calculate the checksum of a local file, given
	 * file offset (and the chunk offset).
	 * @param args arguments - file name, file offset, and <i>chunk</i> offset
	 */
	public static void main (String[] args) {

		if (args.length == 0) {
			System.out.println ("Usage: RPCS1Checksum < file>"
				+ " [< file offset> [<chunk offset>]]");
			System.out.println ("If no offsets are provided, they both default"
				+ " to 0.");
			System.out.println ("If only file offset is provided, app will"
				+ " seek to that location in the file");
			System.out.println ("and use that offset in the checksum"
				+ " calculation.");
			System.out.println ("If file offset and chunk offset are provided,"
				+ " app will seek to file offset (may be 0)");
			System.out.println ("and chunk offset will be used in checksum"
				+ " calculation.");
			System.exit (0);
		}

		final String filePath = args[0];

		// a single offset is used both for seeking and for the checksum
		long fileOffset = 0, chunkOffset = 0;
		if (args.length > 1) {
			fileOffset = Long.parseLong (args[1]);
			if (args.length > 2) {
				chunkOffset = Long.parseLong (args[2]);
			} else {
				// With a single offset, the data is checksummed as if it sat at its real file
				// position.
				chunkOffset = fileOffset;
			}
		}

		// This is checked here so that the same check in setOffset does not end the program with
		// an exception.
		if ((chunkOffset & (WORD_SIZE - 1)) != 0) {
			System.out.println ("Chunk offset must be a multiple of 4.");
			System.exit (0);
		}

		// get the file length
		final File file = new File (filePath);
		final long length = file.length();
		// examine offset for errors
		if (fileOffset >= length) {
			System.out.println ("File offset (" + fileOffset
				+ ") is greater than file length (" + length + ")");
			System.exit (0);
		}

		Checksum calculator = null;
		try {
			calculator = RPCS1Checksum.calculateCheckSum (
				file, fileOffset, chunkOffset);
		}
		catch (Exception e) {
			System.out.println (e.getMessage());
			System.exit (0);
		}

		System.out.println ("Checksum of " + filePath + " is "
			+ calculator.end());

	}

}
