package POP;

final class StringTable
{
	// Data
	static short[][] offsets = new short[5][];
	static byte[][] data = new byte[5][];
	
	
	/**
	 * Gets the string with the given index from the given bank.
	 *
	 * @param   bank	The index of the bank to get the string from.
	 * @param   index   The index of the string to retrieve.
	 * @return		  The requested string.
	 */
	final static String getString(int bank, int index)
	{
		// Any bad bank, unloaded bank or out-of-range index yields an empty string and never an
		// exception.
		String sResult = "";

		// Check if the bank is loaded
		if ((bank >= 0) && (bank < 5) && (data[bank] != null))
		{
			// Check if the given index is not too large
			if ((index >= 0) && (index < offsets[bank].length))
			{
				// Offsets hold the position just past each string's zero terminator, so a string
				// starts at the previous entry, or at 0 for the first. The mask reads offsets
				// above 32767 as unsigned.
				int iStart = ((index == 0) ? 0 : ((int)offsets[bank][index - 1]) & 0xFFFF);
				int iLength = ((int)offsets[bank][index]) & 0xFFFF;
				// Drop the terminator from the length; offsets 0 and 6 give a five-byte string
				// from byte 0.
				iLength -= iStart + 1;
				// Create the string
				if (iLength == 0)
				{
					sResult = "";
				}
				else
				{
					// Decodes with the platform default charset.
					sResult = new String(data[bank], iStart, iLength);
				}
			}
		}
		
		return sResult;
	}
	
	
	/**
	 * Loads a StringTable bank from the given byte array.
	 *
	 * @param   bank	The index of the bank to load
	 * @param   dataBytes The array to load entries from
	 */
	static final boolean loadBank(int bank, byte[] dataBytes, byte[] offsetBytes)
	{
		// Error if bank ID is bad or data is missing
		if ((bank < 0) || (bank >= 5) || (dataBytes == null))
		{
			throw new IllegalArgumentException();
		}

		// Test if memory is already used
		if (data[bank] != null)
		{
			// A loaded bank is never replaced; unload it first.
			return false;
		}

		// Get the reference on the data
		data[bank] = dataBytes;
		
		// Without an offset table, offsets are rebuilt by scanning the data for zero terminators.
		if (offsetBytes != null)
		{
			// Load offset bytes
			int iCount = ((offsetBytes[0] & 0xFF) | ((offsetBytes[1] & 0xFF) << 8));
			offsets[bank] = new short[iCount];
			for (int i = 0; i < iCount; ++i)
			{
				offsets[bank][i] = (short)((offsetBytes[i*2 + 2] & 0xFF) + ((offsetBytes[i*2 + 3] & 0xFF) << 8));
			}
			
			return true;
		}

		// Build offsets
		buildOffsets(bank);

		return true;
	}
	
	
	/**
	 * Unloads the data of the StringTable.
	 */
	static final boolean unloadBank(int bank)
	{
		// Remove the bank if the ID is correct
		if ((bank >= 0) && (bank < 5))
		{
			// Remove the offsets
			if (offsets[bank] != null)
			{
				offsets[bank] = null;
			}
			
			// Remove the data
			if (data[bank] != null)
			{
				data[bank] = null;
			}
			else
			{
				// Returns false when the bank held no data, even if its offsets were cleared.
				return false;
			}
			
			return true;
		}
		else
		{
			throw new IllegalArgumentException();
		}
	}
	
	
	/**
	 * Builds the offsets of strings inside of the bank.
	 *
	 * @param   bank	The index of the bank to build the data for.
	 */
	static final void buildOffsets(int bank)
	{
		// Count the number of strings
		int iCount = 0;
		for (int i = 0; i < data[bank].length; ++i)
		{
			if (data[bank][i] == 0)
			{
				++iCount;
			}
		}

		// Allocate the correct memory
		offsets[bank] = new short[iCount];

		// Store the offsets
		iCount = 0;
		for (int i = 0; i < data[bank].length; ++i)
		{
			if (data[bank][i] == 0)
			{
				// Stored as a short, so offsets beyond 65535 wrap; bytes after the last zero
				// belong to no string.
				offsets[bank][iCount++] = (short)(i + 1);
			}
		}
	}
}
