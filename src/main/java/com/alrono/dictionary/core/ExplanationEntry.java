/*
 * Holds one decoded entry's optional strings, filled field by field by Explanation in this package
 * and read through getters; any field whose mask bit was clear stays null.
 */
package com.alrono.dictionary.core;

public class ExplanationEntry
{
	short[] phonetic;
	String strPhonetic;
	String definition;
	String knowledge;
	String gen;
	String partOfSpeech;
	String usage;
	String sample;
	String derivation;
	String encyclopedic;
	String synonym;
	String antonym;
	String inflection;
	String idiom;
	/**
	 * One slot per bit of the extended mask; slots whose bit was clear stay null.
	 */
	String[] extended=new String[32];
	
	/**
	 * Package-private, so only code in this package creates entries.
	 */
	ExplanationEntry()
	{
	}
	
	public short[] getPhoneticArray()
	{
		return phonetic;
	}
	
	public String getPhoneticString()
	{
		return strPhonetic;
	}
	
	public String getDefinition()
	{
		return definition;
	}
	
	public String getKnowledge()
	{
		return knowledge;
	}
	
	public String getGen()
	{
		return gen;
	}
	
	public String getPartOfSpeech()
	{
		return partOfSpeech;
	}
	
	public String getUsage()
	{
		return usage;
	}
	
	public String getSample()
	{
		return sample;
	}
	
	public String getDerivation()
	{
		return derivation;
	}
	
	public String getEncyclopedic()
	{
		return encyclopedic;
	}
	
	public String getSynonym()
	{
		return synonym;
	}
	
	public String getAntonym()
	{
		return antonym;
	}
	
	public String getInflection()
	{
		return inflection;
	}
	
	public String getIdiom()
	{
		return idiom;
	}
	
}
