/*
 * Decodes one dictionary record from a byte stream into ExplanationEntry objects kept on the
 * instance with the record's index and word; reset drops the entries. After reading the masks,
 * buildExplanation may wrap the stream in a zlib or QuickLZ decompressor. It then reads each
 * entry's strings in the ascending bit order of the mask constants. Every string is a
 * length-prefixed byte run decoded with the caller's encoding.
 */
package com.alrono.dictionary.core;

import com.jcraft.jzlib.ZInputStream;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import quicklz.QuickLZ;

/**
 * Decodes one record: word, entry count, one mask per entry (each followed by an int extended mask
 * when the dictionary is extended), then each entry's strings. buffer and the masks are static and
 * shared by every instance, so decoding must not run on two threads at once.
 */
public class Explanation
{
	// Explanation entry masks
	public static final short ExpJZLIB_ZIPPED=(short)(1<<15);  // need the "short" cast here to disambiguate,
																										  // as it's the negative sign bit
	public static final short ExpEntryAudio=(1<<0);
	public static final short ExpSentenceAudio=(1<<1);
	
	/**
	 * Bits 2 to 14 each mark one optional string, read in ascending bit order; bits 0, 1 and 15
	 * read no string.
	 */
	public static final short ExpPronunciation=(1<<2);
	public static final short ExpPartOfSpeech=(1<<3);
	public static final short ExpKnowledge=(1<<4);
	public static final short ExpDefinition=(1<<5);
	public static final short ExpEncyclopedic=(1<<6);
	
	public static final short ExpSentence=(1<<7);
	public static final short ExpDerivation=(1<<8);
	public static final short ExpSynonym=(1<<9);
	public static final short ExpAntonym=(1<<10);
	public static final short ExpIdiom=(1<<11);
	public static final short ExpGen=(1<<12);
	public static final short ExpUsage=(1<<13);
	public static final short ExpInflection=(1<<14);
	
	private static byte[] buffer=new byte[256];
	private static short[] masks=new short[8];
	private static int[] extMasks=new int[8];
	ExplanationEntry[] expItems;
	int index;
	String word;
	/**
	 * Per-instance scratch for QuickLZ compressed bytes; it grows to the largest block seen and is
	 * never shrunk.
	 */
	private byte[] bData=new byte[1024];
	
	public void reset()
	{
		expItems=null;
	}
	public int getIndex()
	{
		return index;
	}
	
	public String getWord()
	{
		return word;
	}
	
	public int size()
	{
		return expItems==null?0:expItems.length;
	}
	
	public ExplanationEntry getExplanationEntry(int idx)
	{
		return expItems[idx];
	}

	/**
	 * The length is one byte, or two when the first has its high bit set, giving at most 0x7FFF.
	 * Example: bytes 0x81 0x02 give (1<<8)|2 = 258, and 0x05 gives 5. The static buffer only
	 * grows.
	 */
	private static String getString(DataInputStream in,String encoding) throws IOException
	{
		int t;
		
		// if high bit is set, 2 length bytes are used
		t=in.readByte();
		if((t&0x80)!=0)
			t=((t&0x7f)<<8) | (in.readByte()&0xff);
		if(buffer.length<t)
		{
			buffer=new byte[t];
		}
		in.readFully(buffer,0,t);
			return new String(buffer,0,t,encoding);
			
	}

	static String getWord(DataInputStream in,String encoding) throws IOException
	{
		return getString(in,encoding);
	}
	
	/**
	 * Consumes the word and the count byte, so the stream is left at the first mask.
	 */
	static int getEntryCount(DataInputStream in,String encoding) throws IOException
	{
		int size;
		// skip word
		getString(in,encoding);
		// get entry count
		size=in.readByte()&0xff;
		return size;
	}
	
	public void buildExplanation(int index,String encoding,DataInputStream din,boolean entryZipped,int compressionType,boolean extended) throws IOException
	{
		this.index=index;
		int mask,bitValue;
		ExplanationEntry entry;
		this.word=getString(din,encoding);
		// The count is one unsigned byte, so a record holds 0 to 255 entries.
		int numEntries=din.readByte()&0xff;
		this.expItems=new ExplanationEntry[numEntries];
		// The static mask arrays grow to fit the largest record and are reused afterwards.
		if(masks.length<numEntries)
		{
			masks=new short[numEntries];
			extMasks=new int[numEntries];
		}
		int i,j;
		
		for(i=0;i<numEntries;i++)
		{
			masks[i]=din.readShort();
			if(extended)
				extMasks[i]=din.readInt();
		}
		
		if(entryZipped)
		{
			if(compressionType==DBControls.CONTROL_FLAG_COMPRESS_METHOD_JZLIB)
			{
				din=new DataInputStream(new ZInputStream(din));
			}
			else if(compressionType==DBControls.CONTROL_FLAG_COMPRESS_METHOD_QUICKLZ)
			{
				// the high bit of the first mask selects zlib over QuickLZ
				if((masks[0]& ExpJZLIB_ZIPPED)==0)
				{
				// QuickLZ data is a 16-bit block size followed by that many compressed bytes, and
				// the entry strings are read from the decompressed result.
				int size=din.readShort();
				if(bData.length<size)
					bData=new byte[size];
				din.readFully(bData,0, size);
				din=new DataInputStream(new ByteArrayInputStream(QuickLZ.decompress(bData)));
				}
				else
					din=new DataInputStream(new ZInputStream(din));

			}
		}
		
		for(i=0;i<numEntries;i++)
		{
			entry=expItems[i]=new ExplanationEntry();
			mask=masks[i];

			if((mask&ExpPronunciation)!=0)
				entry.strPhonetic=getString(din,encoding);

			if((mask&ExpPartOfSpeech)!=0)
				entry.partOfSpeech=getString(din,encoding);

			if((mask&ExpKnowledge)!=0)
				entry.knowledge=getString(din,encoding);

			if((mask&ExpDefinition)!=0)
				entry.definition=getString(din,encoding);

			if((mask&ExpEncyclopedic)!=0)
				entry.encyclopedic=getString(din,encoding);
			
			if((mask&ExpSentence)!=0)
				entry.sample=getString(din,encoding);
						
			if((mask&ExpDerivation)!=0)
				entry.derivation=getString(din,encoding);

			if((mask&ExpSynonym)!=0)
				entry.synonym=getString(din,encoding);

			if((mask&ExpAntonym)!=0)
				entry.antonym=getString(din,encoding);

			if((mask&ExpIdiom)!=0)
				entry.idiom=getString(din,encoding);

			if((mask&ExpGen)!=0)
				entry.gen=getString(din,encoding);

			if((mask&ExpUsage)!=0)
				entry.usage=getString(din,encoding);
			
			if((mask&ExpInflection)!=0)
				entry.inflection=getString(din,encoding);

			// Bit j of the extended mask, for j from 0 to 31, reads one string into
			// entry.extended[j].
			if(extended)
			{
				bitValue=1;
				mask=extMasks[i];
				for(j=0;j<32;j++)
				{
					if((mask&bitValue)!=0)
					{
						entry.extended[j]=getString(din,encoding);
					}
					bitValue<<=1;
				}
			}
		}
	}
	
	/**
	 * The data is wrapped and the stream moved to offset; an IOException is printed and swallowed,
	 * so the entry array may be left partly filled.
	 */
	public void buildExplanation(int index,String encoding,byte[] data,int offset,boolean entryZipped,int compressionType,boolean extended)
	{
		DataInputStream din=new DataInputStream(new ByteArrayInputStream(data));
		try{
			din.skip(offset);
			buildExplanation(index,encoding,din,entryZipped,compressionType,extended);
		}catch(IOException e)
		{
			e.printStackTrace();
		}
		
	}
	
}
