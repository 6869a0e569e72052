/*
 * Holds the text parts of one dictionary entry, each null when that part was absent from the
 * result. Explanation.buildExplanation fills the package-private fields directly. Callers read
 * them through the per-field has/get pairs, or through the generic contains and get keyed by the
 * int constants below, and supports reports which keys those generic methods recognise.
 */
package com.alrono.dictionary.receiver;

public class ExplanationEntry {
    /**
     * These keys for supports, contains and get are plain indexes. They do not match the bit masks
     * Explanation uses for the same parts: DEFINITION is 0 here but 0x20 there.
     */
    public static final int DEFINITION = 0;
    public static final int KNOWLEDGE = 1;
    public static final int GEN = 2;
    public static final int PART_OF_SPEECH = 3;
    public static final int USAGE = 4;
    public static final int EXAMPLE = 5;
    public static final int DERIVATION = 6;
    public static final int ENCYCLOPEDIC = 7;
    public static final int SYNONYM = 8;
    public static final int ANTONYM = 9;
    public static final int IDIOM = 10;
    public static final int INFLECTION = 11;
    
    /**
     * Depending on the removeHtml flag in effect when the result was decoded, these strings may
     * have had <b> and <i> tags stripped.
     */
    String partOfSpeech;
    String knowledge;
    String definition;
    String encyclopedic;
    String example;
    String derivation;
    String synonym;
    String antonym;
    String idiom;
    String inflection;
    String gen;
    String usage;
    
    /**
     * buildExplanation sets strPhonetic but never phonetic, so entries it builds report
     * hasPhoneticArray as false.
     */
    short phonetic[];
    String strPhonetic;
    
    /**
     * Returns true exactly for 0 through 11. For those keys, get returns the matching field and
     * contains reports whether it is non-null. No key covers the phonetic string, which can only
     * be read through getPhoneticString.
     */
    public static boolean supports(int dataType) {
        switch(dataType) {
        case DEFINITION:
        case KNOWLEDGE:
        case GEN:
        case PART_OF_SPEECH:
        case USAGE:
        case EXAMPLE:
        case DERIVATION:
        case ENCYCLOPEDIC:
        case SYNONYM:
        case ANTONYM:
        case IDIOM:
        case INFLECTION:
            return true;
        default:
            return false;
        }
    }
    
    /**
     * The constructor is package-private, so entries are only created inside this package, as
     * buildExplanation does.
     */
    ExplanationEntry() {
        
    } 
    
    public boolean hasPhoneticArray() {
        return phonetic != null;
    }
    
    /**
     * Returns the array itself, so changes made by the caller are seen by this entry.
     */
    public short[] getPhoneticArray() {
        return phonetic;
    }
    
    public boolean hasPhoneticString() {
        return strPhonetic != null;
    }
    
    public String getPhoneticString() {
        return strPhonetic;
    }
    
    
    public boolean hasDefinition() {
        return this.definition != null;
    }
    
    public String getDefinition() {
        return this.definition;
    }

    public boolean hasKnowledge() {
        return this.knowledge != null;
    }

    public String getKnowledge() {
        return this.knowledge;
    }
    
    public boolean hasGen() {
        return this.gen != null;
    }
    
    public String getGen() {
        return this.gen;
    }

    public boolean hasPartOfSpeech() {
        return this.partOfSpeech != null;
    }

    public String getPartOfSpeech() {
        return this.partOfSpeech;
    }

    public boolean hasUsage() {
        return this.usage != null;
    }

    public String getUsage() {
        return this.usage;
    }

    public boolean hasExample() {
        return this.example != null;
    }

    public String getExample() {
        return this.example;
    }

    public boolean hasDerivation() {
        return this.derivation != null;
    }

    public String getDerivation() {
        return this.derivation;
    }

    public boolean hasEncyclopedic() {
        return this.encyclopedic != null;
    }

    public String getEncyclopedic() {
        return this.encyclopedic;
    }


    public boolean hasSynonym() {
        return this.synonym != null;
    }

    public String getSynonym() {
        return this.synonym;
    }

    
    public boolean hasAntonym() {
        return this.antonym != null;
    }

    public String getAntonym() {
        return this.antonym;
    }


    public boolean hasIdiom() {
        return this.idiom != null;
    }

    public String getIdiom() {
        return this.idiom;
    }


    public boolean hasInflection() {
        return this.inflection != null;
    }

    public String getInflection() {
        return this.inflection;
    }

    
    /**
     * Gives the same answer as get(dataType) != null. An unknown type returns false rather than an
     * error.
     */
    public boolean contains(int dataType) {
        switch(dataType) {
        case DEFINITION:
            return (definition != null);
        case KNOWLEDGE:
            return (knowledge != null);
        case GEN:
            return (gen != null);
        case PART_OF_SPEECH:
            return (partOfSpeech != null);
        case USAGE:
            return (usage != null);
        case EXAMPLE:
            return (example != null);
        case DERIVATION:
            return (derivation != null);
        case ENCYCLOPEDIC:
            return (encyclopedic != null);
        case SYNONYM:
            return (synonym != null);
        case ANTONYM:
            return (antonym != null);
        case IDIOM:
            return (idiom != null);
        case INFLECTION:
            return (inflection != null);
        }
        return false;
    }

    /**
     * Unknown types return null, the same as a known but absent field; use supports to tell the
     * two cases apart.
     */
    public String get(int dataType) {
        switch (dataType) {
        case DEFINITION:
            return definition;
        case KNOWLEDGE:
            return knowledge;
        case GEN:
            return gen;
        case PART_OF_SPEECH:
            return partOfSpeech;
        case USAGE:
            return usage;
        case EXAMPLE:
            return example;
        case DERIVATION:
            return derivation;
        case ENCYCLOPEDIC:
            return encyclopedic;
        case SYNONYM:
            return synonym;
        case ANTONYM:
            return antonym;
        case IDIOM:
            return idiom;
        case INFLECTION:
            return inflection;
        }
        
        return null;
    }

}
