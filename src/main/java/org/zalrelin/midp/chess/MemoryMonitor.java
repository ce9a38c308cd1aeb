/*
 * Background thread that, while running stays true, wakes every 10 ms and, when reporting is set,
 * logs how many kilobytes of free memory have been used up since the monitor was created.
 */
package org.zalrelin.midp.chess;

class MemoryMonitor extends Thread 
{
    Runtime r = Runtime.getRuntime();
	/**
	 * Sampled once at construction, so each report is measured against it, e.g. (300000 - 95200) /
	 * 1024 = 200.
	 */
	long free = r.freeMemory();

	boolean running=true;
	boolean reporting=false;
	
	public void run()
	{
		try
		{
			while(running)
			{
				if (reporting)
					DebugLog.log(decodeString("")+((free-r.freeMemory())/1024)+decodeString(""));
				Thread.sleep(10);
			}
			
		}catch(Exception e)
		{
		}
	}

	// Reverses the XOR obfuscation applied to string literals
	private static String decodeString(String s) {
		char chars[] = s.toCharArray();
		int len = chars.length;
		int i = 0;
		do {
			int key;
			switch (i % 5) {
				case 0:
					key = 118;
					break;
				case 1:
					key = 71;
					break;
				case 2:
					key = 126;
					break;
				case 3:
					key = 25;
					break;
				default:
					key = 18;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		} while (i < len);
		return new String(chars);
	}
}
