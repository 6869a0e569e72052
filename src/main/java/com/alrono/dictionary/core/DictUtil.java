/*
 * Writes a sentence out as HTML in which each whole-word, case-insensitive occurrence of a keyword
 * gets one font colour and the surrounding text another, or, in keywordBold, wraps each occurrence
 * in a caller-given prefix and postfix. keywordHighlight finds candidates with indexOf on
 * lowercased copies, asks isValidKeyWord whether a candidate stands as a whole word, and on
 * rejection calls findNextWord to skip to the next word. The word-boundary set after a match
 * (space, period, comma, '>', quotes, ')', ']', '!', '~', '-') is repeated in findNextWord,
 * isValidKeyWord and keywordBold, so a change to one must be made in all three. keywordHighlight
 * appends to out, while keywordBold clears out and matchBuf first.
 */
package com.alrono.dictionary.core;

public class DictUtil
{
	/**
	 * Colours arrive as packed ints and are turned into six hex digits for the font tags; text is
	 * appended to out without clearing it.
	 */
	public static void keywordHighlight(StringBuilder out,StringBuilder matchBuf,String sentence, String match,int fExampleColor,int fKeywordHighlightColor)
	{
		int idx=0;
		int lastIdx=0;
		int matchLen;
		String buff;
		// Matching runs on lowercased copies so case is ignored, while every slice written to out
		// comes from the original sentence and keeps its case.
		String sentenceLc=sentence.toLowerCase();
		String matchLc=match.toLowerCase();
		matchLen=match.length();
		// The colours are written as HTML hex, #RRGGBB.
		String exampleColor=String.format("%06X", fExampleColor & 0xFFFFFF);
		// The mask drops the top byte, so 0xFF336699 and 0x336699 both print as 336699, and %06X
		// pads small values, so 0xFF prints as 0000FF.
		String keywordHighlightColor=String.format("%06X", fKeywordHighlightColor & 0xFFFFFF);
		
		// The loop ends only when indexOf returns -1; findNextWord always returns a position past
		// idx, so a rejected hit cannot be found again.
		for(idx=0;idx>=0;)
		{
			idx=sentenceLc.indexOf(matchLc,idx);
			
			if(idx<0)
				break;
			
			if(!isValidKeyWord(sentence, match, idx))
			{
				// Example: sentence "catalog cat", match "cat": the hit at 0 fails because 'a'
				// follows, findNextWord(1) stops at the space at 7 and returns 8, and indexOf then
				// finds the valid hit at 8.
				idx = DictUtil.findNextWord(sentence, idx+1);
				continue;
			}
			// Text between the previous match and this one; a whitespace-only gap is appended bare
			// so it gets no font tag of its own.
			if(idx>lastIdx)
			{
				buff=sentence.substring(lastIdx,idx);
				if(buff.trim().length()==0)
					out.append(buff);
				else
				{
					out.append("<font color='#");
					out.append(exampleColor);
					out.append("'>");
					out.append(buff);
					out.append("</font>");
				}
			}
			
			buff=sentence.substring(idx,idx+matchLen);
			if(buff.trim().length()==0)
				out.append(buff);
			else
			{
				out.append("<font color='#");
				out.append(keywordHighlightColor);
				out.append("'>");
				out.append(buff);
				out.append("</font>");
			}
			
			// Advancing past the whole match keeps the next search from finding an overlapping hit
			// inside it.
			idx+=matchLen;
			lastIdx=idx;
		}
		// The tail after the last match is wrapped only when it has non-blank text; when lastIdx
		// equals the length, buff is empty and nothing is written.
		buff=sentence.substring(lastIdx,sentence.length());
		if(buff.trim().length()>0)
		{
			out.append("<font color='#");
			out.append(exampleColor);
			out.append("'>");
		}
		if(lastIdx<sentence.length())
			out.append(buff);
		if(buff.trim().length()>0)
			out.append("</font>");
	}
	
	/**
	 * Same algorithm as the int overload, but the colours are used as given, so they must already
	 * be hex digits without the '#', such as "336699".
	 */
	public static void keywordHighlight(StringBuilder out,StringBuilder matchBuf,String sentence, String match,String fExampleColor,String fKeywordHighlightColor)
	{
		int idx=0;
		int lastIdx=0;
		int matchLen;
		String buff;
		String sentenceLc=sentence.toLowerCase();
		String matchLc=match.toLowerCase();
		matchLen=match.length();
		
		for(idx=0;idx>=0;)
		{
			idx=sentenceLc.indexOf(matchLc,idx);
			
			if(idx<0)
				break;
			
			if(!isValidKeyWord(sentence, match, idx))
			{
				idx = DictUtil.findNextWord(sentence, idx+1);
				continue;
			}
			if(idx>lastIdx)
			{
				buff=sentence.substring(lastIdx,idx);
				if(buff.trim().length()==0)
					out.append(buff);
				else
				{
					out.append("<font color='#");
					out.append(fExampleColor);
					out.append("'>");
					out.append(buff);
					out.append("</font>");
				}
			}
			
			buff=sentence.substring(idx,idx+matchLen);
			if(buff.trim().length()==0)
				out.append(buff);
			else
			{
				out.append("<font color='#");
				out.append(fKeywordHighlightColor);
				out.append("'>");
				out.append(buff);
				out.append("</font>");
			}
			
			idx+=matchLen;
			lastIdx=idx;
		}
		buff=sentence.substring(lastIdx,sentence.length());
		if(buff.trim().length()>0)
		{
			out.append("<font color='#");
			out.append(fExampleColor);
			out.append("'>");
		}
		if(lastIdx<sentence.length())
			out.append(buff);
		if(buff.trim().length()>0)
			out.append("</font>");
	}
	
	// returns the position just after the next word delimiter
	private static int findNextWord(String sentence, int idx)
	{
		int max=sentence.length();
		char c;
		for(;idx<max;)
		{
			c=sentence.charAt(idx);
			switch(c)
			{
			case ' ': case '.': case ',': case '>':
			case '\'': case '"': case ')': case ']':
			case '!': case '~': case '-':
				return idx+1;
			default:
				idx++;
			}
		}
		// With no delimiter left this returns the sentence length, where the next indexOf finds
		// nothing and the highlight loop ends.
		return idx;
	}

	
	/**
	 * True only when match starts exactly at offset, is preceded by the start of the string or a
	 * delimiter, and is followed by the end of the string or a delimiter. Example: "the cat." with
	 * "cat" at 4: char 3 is a space, "cat" matches and '.' follows, so it returns true.
	 */
	public static boolean isValidKeyWord(String sentence,String matchLc,int offset)
	{
		int maxMatchCount;
		int curMatchCount=0;
		int max;
		boolean valid;
		char c;
		if(offset>0)
		{
			c=sentence.charAt(offset-1);
			switch(c)
			{
			case ' ': case '.': case ',': case '>':
			case '\'': case '"': case ')': case ']':
			case '!': case '~': case '-':
				break;
			default:
				return false;
			}
		}
		String sentenceLc=sentence.toLowerCase();
		matchLc=matchLc.toLowerCase();
		maxMatchCount=matchLc.length();
		max=sentence.length();
		valid=true;
		for(int i=offset;i<max;i++)
		{
			c=sentenceLc.charAt(i);
			if(valid && c==matchLc.charAt(curMatchCount))
			{
				if(++curMatchCount==maxMatchCount)
				{
					if(i<max-1)
					{
						c=sentenceLc.charAt(i+1);
						switch(c)
						{
						case ' ': case '.': case ',': case '>':
						case '\'': case '"': case ')': case ']':
						case '!': case '~': case '-':
							return true;
						default:
							return false;
						}
					}
					else	// at the end of the string
						return true;

				}
			}
			else
			{
				return false;
			}
		}
		// Reached when the sentence ends before the whole match has been compared.
		return false;
	}
	
	/**
	 * Returns the rebuilt text, which is also left in out. A match may start only at the beginning
	 * or after ' ', '-', '(', '[', '<', '"' or '\'', and must end at the end of the text or before
	 * a delimiter. Example: "A Cat sat" with "cat", "<b>", "</b>" gives "A <b>Cat</b> sat".
	 */
	public static String keywordBold(StringBuilder out,StringBuilder matchBuf,String orgSrc, String match,String prefix,String postfix)
	{
		String lcSrc=orgSrc.toLowerCase();
		match=match.toLowerCase();
		int maxMatchCount=match.length();
		int curMatchCount=0;
		char lowerChar;  
		char origChar;  
		int max=orgSrc.length();
		boolean valid=true;
		out.setLength(0);
		matchBuf.setLength(0);
		char c;
		
		for(int i=0;i<max;i++)
		{
			lowerChar=lcSrc.charAt(i);  
			origChar=orgSrc.charAt(i);
			if(valid && lowerChar==match.charAt(curMatchCount))
			{
				if(++curMatchCount==maxMatchCount)
				{
					if(i<max-1)
					{
						c=lcSrc.charAt(i+1);
						switch(c)
						{
						case ' ': case '.': case ',': case '>':
						case '\'': case '"': case ')': case ']':
						case '!': case '~': case '-':
							// All matched characters except the last were already echoed into out;
							// cutting maxMatchCount-1 of them lets them be written again from
							// matchBuf inside prefix and postfix. In "A Cat sat", out "A Ca"
							// shrinks to "A ".
							out.setLength(out.length()-maxMatchCount+1);
							out.append(prefix);
							out.append(matchBuf);
							out.append(origChar);  
							out.append(postfix);
							break;
						default:
							// A letter follows, so the characters stay plain and counting
							// restarts after the next delimiter.
							out.append(origChar);
							valid=false;
						}
					}
					else
					{
						out.setLength(out.length()-maxMatchCount+1);
						out.append(prefix);
						out.append(matchBuf);
						out.append(origChar);  
						out.append(postfix);
					}
					
					// Whether the match was wrapped or rejected, counting starts over at the next
					// character.
					matchBuf.setLength(0);
					curMatchCount=0;
				}
				else  
				{
					out.append(origChar);
					matchBuf.append(origChar);
					
				}
			}
			else
			{
				// On a mismatch, the current character decides whether the next one may begin a
				// match; any partial match already echoed stays plain.
				c=lowerChar;  
				switch(c)
				{
				case ' ':
				case '-':
				case '(':
				case '[':
				case '<':  
				case '"':  
				case '\'':
					valid=true;
					break;
				default:
					valid=false;
					break;
				}
				out.append(origChar);  
				matchBuf.setLength(0);
				curMatchCount=0;
			}
		}
		
		return out.toString();
	} 

}
