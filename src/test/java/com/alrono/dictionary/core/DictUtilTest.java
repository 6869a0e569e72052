/*
 * Tests DictUtil's whole-word keyword markup (colour spans, the word-boundary check and bold
 * wrapping), where matching ignores case but the sentence keeps its own casing.
 */
package com.alrono.dictionary.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DictUtilTest {
    @Test
    public void keywordHighlightColoursWholeWordsOnlyInTheSentencesCase() {
        StringBuilder out = new StringBuilder();
        // Text that is not the keyword gets the first colour and each whole-word match the second;
        // "cats" stays in the plain span because an s follows the match.
        DictUtil.keywordHighlight(out, new StringBuilder(), "The Cat saw cats, then a cat.", "cat", "111111", "222222");
        assertEquals("<font color='#111111'>The </font><font color='#222222'>Cat</font>"
                + "<font color='#111111'> saw cats, then a </font><font color='#222222'>cat</font>"
                + "<font color='#111111'>.</font>", out.toString());
        out.setLength(0);
        // With int colours the alpha byte is dropped, so 0xFF112233 prints as 112233, and 0x0000FF
        // is padded to six hex digits as 0000FF.
        DictUtil.keywordHighlight(out, new StringBuilder(), "a cat.", "cat", 0xFF112233, 0x0000FF);
        assertEquals("<font color='#112233'>a </font><font color='#0000FF'>cat</font><font color='#112233'>.</font>", out.toString());
    }

    @Test
    public void isValidKeyWordNeedsDelimitersOnBothSides() {
        // The index is where the keyword starts; "the cat." passes because a space comes before it
        // and a full stop after, and case is ignored.
        assertTrue(DictUtil.isValidKeyWord("the cat.", "CAT", 4));
        assertFalse(DictUtil.isValidKeyWord("the cats", "cat", 4));
        assertFalse(DictUtil.isValidKeyWord("scat", "cat", 1));
        // The start and end of the string count as delimiters.
        assertTrue(DictUtil.isValidKeyWord("cat", "cat", 0));
    }

    @Test
    public void keywordBoldWrapsWholeWordsOnly() {
        String bold = DictUtil.keywordBold(new StringBuilder(), new StringBuilder(), "A cat, the Cat (cat) and cats", "cat", "<b>", "</b>");
        assertEquals("A <b>cat</b>, the <b>Cat</b> (<b>cat</b>) and cats", bold);
        // With no whole-word match, the text comes back unchanged.
        assertEquals("scat", DictUtil.keywordBold(new StringBuilder(), new StringBuilder(), "scat", "cat", "<b>", "</b>"));
    }
}
