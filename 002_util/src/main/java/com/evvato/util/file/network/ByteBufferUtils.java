/*
 * Sums the remaining bytes of a buffer as unsigned values, leaving its position at the limit.
 */
package com.evvato.util.file.network;

import java.nio.ByteBuffer;

public class ByteBufferUtils
{
	public static long computeChecksum(ByteBuffer bb)    
	{  
	    long currentsum = 0;    
		while (bb.hasRemaining())  {
			currentsum += bb.get() & 0x00FF;
		}		
		return currentsum;
	}
}
