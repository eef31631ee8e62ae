/*
 * Turns '-ly' adverbs back into adjectives or nouns. It always offers the form without '-ly' and
 * then one more guess, chosen by the word's ending or by a few hard-coded words. Listed words such
 * as 'family' or 'early' are left alone. The inherited constructor calls setStem, which throws
 * unless the word ends in '-ly'.
 */
package com.garvevio.enreaderpro.stemming;

import android.content.Context;

import com.garvevio.enreaderpro.dictionary.Headword;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LyStemmer extends Stemmer {
    private static final List<String> exceptions;
    private static final String[] specialCases;

    public LyStemmer(String word, Context context) {
        super(word, context);
        this.setPreferred(false);
    }

    @Override
    public void setStem(String stem) {
        if (!stem.toLowerCase().endsWith("ly")) {
            throw new RuntimeException("invalid entry for '-ly'");
        }
        super.setStem(stem);
    }

    @Override
    protected ArrayList<Headword> generateStems() {
        ArrayList<Headword> list = new ArrayList();
        String stem = this.getStem().lowercase();
        // Listed words, words of four letters or fewer and hyphenated words give nothing. Every
        // other word gets the minus-'ly' form first, then a second candidate from the chain below.
        if (!exceptions.contains(stem) && stem.length() > 4 && !stem.contains("-")) {
            // specialCases is copied into a list on each call so that contains can be used against
            // it.
            ArrayList<String> specials = new ArrayList();
            for (int i = 0; i < specialCases.length; ++i) {
                specials.add(specialCases[i]);
            }
            list.add(new Headword(stem.replaceAll("ly$", "")));
            if (!exceptions.contains(stem)) {
                // Only the first matching branch applies, so the order matters: '-ingly' and
                // '-ally' come before '-lly' and '-ily', so 'basically' gives 'basic' rather than
                // 'basicall'. Other examples are 'amazingly' to 'amaze', 'possibly' to 'possible'
                // and 'happily' to 'happy'. Anything else takes '-le', so 'gently' gives 'gent'
                // then 'gentle'.
                if (specials.contains(stem)) {
                    list.add(new Headword(stem.replaceAll("y$", "")));
                } else if (stem.equals("truly")) {
                    list.add(new Headword("true"));
                } else if (stem.equals("airily")) {
                    list.add(new Headword("air"));
                } else if (stem.endsWith("ingly")) {
                    list.add(new Headword(stem.replaceAll("ingly$", "e")));
                } else if (stem.endsWith("ally")) {
                    list.add(new Headword(stem.replaceAll("ally$", "")));
                } else if (stem.endsWith("bly")) {
                    list.add(new Headword(stem.replaceAll("bly$", "ble")));
                } else if (stem.endsWith("lly")) {
                    list.add(new Headword(stem.replaceAll("y$", "")));
                } else if (stem.endsWith("ily")) {
                    list.add(new Headword(stem.replaceAll("ily$", "y")));
                } else {
                    list.add(new Headword(stem.replaceAll("ly$", "le")));
                }
            }

        }
        return list;

    }

    static {
        String[] exceptionWords = new String[]{"ably", "ally", "antfly", "apply", "archly", "bally", "barely", "barfly", "silly", "belly", "wholly", "reply", "family", "namely", "firefly", "ugly", "melancholy", "italy", "early"};
        exceptions = Arrays.asList(exceptionWords);
        String[] specialWords = new String[]{"fully", "frilly", "chilly", "supply"};
        specialCases = specialWords;
    }
}
