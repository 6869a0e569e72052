/*
 * Maps an inflected English word back to a dictionary headword by rewriting its ending (plural,
 * past tense, comparative, -ing, -ly) and probing dictionary.getWordModifiedIdx after each
 * rewrite. registerProcesses registers five process ids with the parent, and checkProcess sends a
 * given id to its check, which returns the first index of 0 or more it finds, or -1. Every check
 * reuses the inherited sb builder as scratch and truncates it back to a stem between attempts, so
 * the order of the setLength and append calls matters.
 */
package com.alrono.dictionary.core;

import java.io.IOException;

public class EnglishGrammaMatch extends AugmentedSearch
{

	private static final int CHECK_PAST_TENSE = 1;
	private static final int CHECK_PLURAL = 	0;
	private static final int CHECK_COMPARE= 2;
	private static final int CHECK_VERB= 	  3;
	private static final int CHECK_LY = 	  4;

	public int getMinLength()
	{
		return 3;
	}
	
	@Override
	public int checkProcess(String word, int processId) throws IOException
	{
		int idx;

			switch(processId)
			{
				case CHECK_PLURAL:
					idx = checkPlural(word);
					break;
				case CHECK_PAST_TENSE:
					idx =checkPastTense(word);
					break;
				case CHECK_COMPARE:
					idx =checkCompare(word);
					break;
				case CHECK_VERB:
					idx =checkVerb(word);
					break;
				case CHECK_LY:
					idx =checkLy(word);
					break;
				default:
					// Any id other than the five constants is rejected here.
					throw new IllegalArgumentException("Unknown Process Type");
			}

			return idx;
		}


	@Override
	public void registerProcesses()
	{
		super.registerProcess(CHECK_PLURAL);
		super.registerProcess(CHECK_PAST_TENSE);
		super.registerProcess(CHECK_COMPARE);
		super.registerProcess(CHECK_VERB);
		super.registerProcess(CHECK_LY);
	}

	/**
	 * sb starts as str minus its last three characters, so str must have at least three characters
	 * or the first append throws. Tries "knives" to "knife", "wolves" to "wolf", "berries" to
	 * "berry", then dropping "s", then dropping "es".
	 */
	int checkPlural(String str) throws IOException
	{
		int idx;
		int len=str.length();
		int endIndex=len-3;
		char c;

		sb.setLength(0);
		sb.append(str,0,endIndex);

		idx=-1;
		if(len>=5 )
		{
			if(str.endsWith("ves"))
			{
				sb.append("fe");
				idx=dictionary.getWordModifiedIdx(sb.toString(),true);
				if(idx>=0)
					return idx;

				sb.setLength(endIndex);
				sb.append('f');
				idx=dictionary.getWordModifiedIdx(sb.toString(),true);
				if(idx>=0)
					return idx;

				sb.setLength(endIndex);
			}
			if(str.endsWith("ies"))
			{
				sb.append('y');
				idx=dictionary.getWordModifiedIdx(sb.toString(),true);
				if(idx>=0)
					return idx;
				sb.setLength(endIndex);
			}
		}

		if(str.endsWith("s"))
		{
			// Restores two of the three removed characters, so only the final 's' goes: "cats"
			// becomes "cat".
			sb.append(str,endIndex,len-1);
			idx=dictionary.getWordModifiedIdx(sb.toString(),true);
			if(idx>=0)
				return idx;
			sb.setLength(endIndex);
		}

		if(len>=5 && str.endsWith("es"))
		{
			// Adds back one character, dropping the last two: "boxes" has a stem of "bo" plus 'x',
			// giving "box".
			c=str.charAt(endIndex); 	// remove 'es'
			sb.append(c);
			idx=dictionary.getWordModifiedIdx(sb.toString(),true);
			if(idx>=0)
				return idx;
		}

		return -1;
	}

	/**
	 * Tries, in order, dropping "ed" ("walked" to "walk"), the "ked" stem, "ied" to "y" ("carried"
	 * to "carry"), a doubled consonant ("stopped" to "stop"), and dropping just 'd' ("used" to
	 * "use"). The first hit wins, so "loved" probes "lov" before "love".
	 */
	public int checkPastTense(String str) throws IOException
	{
		int idx;
		int len=str.length();
		int endIndex=len-3;
		char c,d;

		sb.setLength(0);
		sb.append(str,0,endIndex);


		if(str.endsWith("ed"))
		{
			c=str.charAt(endIndex); 	// last char
			sb.append(c);
			idx=dictionary.getWordModifiedIdx(sb.toString(),true);
			if(idx>=0)
				return idx;
			sb.setLength(endIndex);
		}

		if(len>=5 )
		{
			if(str.endsWith("ked"))
			{
				// the stem already ends in 'c': "picnicked" becomes "picnic"
				idx=dictionary.getWordModifiedIdx(sb.toString(),true);
				if(idx>=0)
					return idx;
				sb.setLength(endIndex);
			}
			if(str.endsWith("ied"))
			{
				sb.append("y"); 	// add 'y'
				idx=dictionary.getWordModifiedIdx(sb.toString(),true);
				if(idx>=0)
					return idx;
				sb.setLength(endIndex);
			}
			// In "stopped", the characters at len-4 and len-3 are both 'p', so the stem "stop"
			// without the second 'p' is probed.
			if(str.endsWith("ed") && str.charAt(len-4)==str.charAt(endIndex))
			{
				idx=dictionary.getWordModifiedIdx(sb.toString(),true);
				if(idx>=0)
					return idx;
			}
		}

		if(str.endsWith("d"))
		{
			c=str.charAt(endIndex); 	// last char
			d=str.charAt(len-2); 	// last 2nd char
			sb.append(c);
			sb.append(d);
			idx=dictionary.getWordModifiedIdx(sb.toString(),true);
			if(idx>=0)
				return idx;
		}

		return -1;
	}

	/**
	 * Here sb starts as str minus its last two characters, and last is the character just before
	 * those two. Example: "bigger" first probes "bigg", then, because the characters at 2 and 3
	 * match, "big".
	 */
	public int checkCompare(String str) throws IOException
	{
		int idx;
		int len=str.length();
		int endIndex=len-2;
		int endIndex_1=len-3;
		char last=str.charAt(endIndex_1);

		sb.setLength(0);
		sb.append(str,0,endIndex);


		if(str.endsWith("er"))
		{
			idx=dictionary.getWordModifiedIdx(sb.toString(),true);
			if(idx>=0)
				return idx;

			// check double last similar letter, such as biger=>big
			if(len>=6 && str.charAt(len-4)==last)
			{
				sb.setLength(endIndex_1);  // remove the 'er' & the last similar letter
				idx=dictionary.getWordModifiedIdx(sb.toString(),true);
				if(idx>=0)
					return idx;
				// Puts the character back so sb is again str minus two characters for the branches
				// below.
				sb.append(last);
			}
		}

		// "happiest" probes "happ" plus 'y', that is "happy", and then restores sb to "happie".
		if(len>=7 && str.endsWith("iest"))
		{
			sb.setLength(len-4); // replace 'iest' with 'y'
			sb.append('y');
			idx=dictionary.getWordModifiedIdx(sb.toString(),true);
			if(idx>=0)
				return idx;
			sb.setLength(len-4); // restore 'ie'
			sb.append('i');
			sb.append('e');
		}

		if(len>=6 && str.endsWith("ier"))
		{
			sb.setLength(endIndex_1); // replace 'ier' with 'y'
			sb.append('y');
			idx=dictionary.getWordModifiedIdx(sb.toString(),true);
			if(idx>=0)
				return idx;
			sb.setLength(endIndex_1); // restore 'i'
			sb.append('i');
		}

		// "widest" first probes "wide"; "tallest" then probes "tall" after the 'e' is cut;
		// "biggest" finally probes "big" via the doubled-letter test.
		if(len>=6 && str.endsWith("est"))
		{
			idx=dictionary.getWordModifiedIdx(sb.toString(),true);
			if(idx>=0)
				return idx;
			sb.setLength(endIndex_1); // drop the 'e' before 'st'
			idx=dictionary.getWordModifiedIdx(sb.toString(),true);
			if(idx>=0)
				return idx;
			sb.append(last);

			// check double last letter
			if(str.charAt(len-5)==str.charAt(len-4))
			{
				sb.setLength(len-4);
				idx=dictionary.getWordModifiedIdx(sb.toString(),true);
				if(idx>=0)
					return idx;
				sb.append(str.charAt(len-4));
				sb.append(last);
			}
		}

		// Covers five-letter words, which the "est" branch skips because it needs at least six
		// characters.
		if(len>=5 && str.endsWith("st"))
		{
			idx=dictionary.getWordModifiedIdx(sb.toString(),true);
			if(idx>=0)
				return idx;
		}

		// Keeps the 'e' of "er", so "wider", whose "wid" probe failed above, yields "wide".
		if(str.endsWith("r"))
		{
			sb.append(str.charAt(len-2)); 	// append 'e'
			idx=dictionary.getWordModifiedIdx(sb.toString(),true);
			if(idx>=0)
				return idx;
		}
		return -1;
	}

	public int checkVerb(String str) throws IOException
	{
		int idx;
		int len=str.length();
		int checkLen=6;

		// Words under six characters are never stripped, so "going" returns -1.
		if(len<checkLen)
			return -1;

		int endIndex=len-3;

		sb.setLength(0);
		sb.append(str,0,endIndex);


		// Tries "walking" to "walk", then "making" to "make", then "belying" to "belie" by turning
		// the 'y' before "ing" into "ie".
		if(str.endsWith("ing"))
		{
			idx=dictionary.getWordModifiedIdx(sb.toString(),true);
			if(idx>=0)
				return idx;

			sb.append('e');
			idx=dictionary.getWordModifiedIdx(sb.toString(),true);
			if(idx>=0)
				return idx;

			if(str.charAt(len-4)=='y')
			{
				sb.setLength(len-4);
				sb.append('i');
				sb.append('e');
				idx=dictionary.getWordModifiedIdx(sb.toString(),true);
				if(idx>=0)
					return idx;
			}
		}


		return -1;
	}

	/**
	 * Tries, in order: drop "ly" ("quickly" to "quick"), "ily" to "y" ("happily" to "happy"),
	 * "lly" to "ll" ("fully" to "full"), and "ly" to "e" ("truly" to "true").
	 */
	public int checkLy(String str) throws IOException
	{
		int idx;
		char c;
		int len=str.length();
		int endIndex=len-3;

		sb.setLength(0);
		sb.append(str,0,endIndex);


		if(str.endsWith("ly"))
		{
			c=str.charAt(len-3);  // drop "ly"
			sb.append(c);
			idx=dictionary.getWordModifiedIdx(sb.toString(),true);
			if(idx>=0)
				return idx;

			sb.setLength(endIndex);
		}

		if(str.endsWith("ily"))
		{
			sb.append('y');  // replace "ily" with "y"
			idx=dictionary.getWordModifiedIdx(sb.toString(),true);
			if(idx>=0)
				return idx;

			sb.setLength(endIndex);
		}

		if(str.endsWith("lly"))
		{
			sb.append('l');  // replace "lly" with "ll"
			sb.append('l');
			idx=dictionary.getWordModifiedIdx(sb.toString(),true);
			if(idx>=0)
				return idx;

			sb.setLength(endIndex);
		}

		if(str.endsWith("ly"))
		{
			c=str.charAt(len-3);  // replace "ly" with "e"
			sb.append(c);
			sb.append('e');
			idx=dictionary.getWordModifiedIdx(sb.toString(),true);
			if(idx>=0)
				return idx;
		}

		return -1;
	}

}
