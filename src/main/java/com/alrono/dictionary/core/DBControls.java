/*
 * Bit values for a flags word: single flags are tested with AND, while the compression method and
 * the tag count are multi-bit fields read through their masks.
 */
package com.alrono.dictionary.core;

public class DBControls {
	
	public static final int CONTROL_FLAG_COMPRESS_ENTRY = 0x00000001;
	public static final int CONTROL_FLAG_COMPRESS_INDEX = 0x00000002;
	public static final int CONTROL_FLAG_COMPRESS_INDEX_SCATTERED = 0x00000004;

	/**
	 * Covers bits 3 and 4; compare (flags & mask) with a method value instead of testing a single
	 * bit.
	 */
	public static final int CONTROL_FLAG_COMPRESS_METHOD_MASK   = 0x00000018;
	public static final int CONTROL_FLAG_COMPRESS_METHOD_QUICKLZ = 0x00000010;   // bit 4 on, bit 3 off
	public static final int CONTROL_FLAG_COMPRESS_METHOD_JZLIB   = 0x00000008;   // bit 4 off, bit 3 on

	public static final int CONTROL_FLAG_FREE_TEXT_SEARCH = 0x00000020;
	public static final int CONTROL_FLAG_TAGGING_EXT_FIELD = 0x00000040;
	/**
	 * The tag count is (flags & mask) >> 7, giving 0 to 3; e.g. 0x100 gives 2.
	 */
	public static final int CONTROL_FLAG_TAGGING_NUM_TAGS_MASK = 0x00000180;   // bit 8 on, bit 7 on
	public static final int CONTROL_FLAG_TAGGING_NUM_TAGS_SHIFTS = 7;
	public static final int CONTROL_FLAG_TAGGING_FILE = 0x00000200;
	public static final int CONTROL_FLAG_EE_EXTENDED_FIELDS =0x00000400;

	public static final int SUPPORT_TAGGING_FILE = 0x00000200;  
	public static final int SUPPORT_TAGGING_EXT_FIELD = 0x00000040;  
	
}
