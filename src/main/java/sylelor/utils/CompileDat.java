/*
 * Holds fixed build-time constants as a day number, a date string and a millisecond count.
 */
package sylelor.utils;

public class CompileDat {
	public static final double COMPILE_JUL_DAT	= 2459988;
	public static final String COMPILE_DAT		= "2023-02-12";
	public static final long COMPILE_MILLIS		=  1676203200000L;
	
}
