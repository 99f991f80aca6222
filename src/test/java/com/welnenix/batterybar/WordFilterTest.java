package com.welnenix.batterybar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The bad-word filter over the word list in res/raw/word_filter.
 */
@RunWith(RobolectricTestRunner.class)
public class WordFilterTest {

    private ArrayList<String> found(String input) {
        return Utility.badWordsFound(RuntimeEnvironment.getApplication(), input);
    }

    @Test
    public void filterFindsListedWordsFromTheRawList() {
        assertEquals(Arrays.asList("crap"), found("My crap theme"));
        assertTrue(found("Ocean blue").isEmpty());
    }

    @Test
    public void filterReadsDigitsAsLettersIgnoresGapsAndKeepsAllowedWords() {
        assertEquals(Arrays.asList("hell"), found("H 3 - L L"));
        assertEquals(Arrays.asList("shit"), found("sh!7"));
        // "hello" contains "hell" but is one of its allowed words.
        assertTrue(found("hello theme").isEmpty());
        assertTrue(found("Classic").isEmpty());
        // The longest word of the list is found too.
        assertEquals(Arrays.asList("bollocks"), found("B0ll0cks"));
        assertTrue(found(null).isEmpty());
    }
}
