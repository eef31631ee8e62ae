/*
 * Reverses comparative and agent '-er' endings by returning several cut-down forms, ordered by the
 * rule that produced them. Listed words such as 'never' or 'father' are left alone. setStem,
 * reached from the inherited constructor, throws for words without '-er'.
 */
package com.garvevio.enreaderpro.stemming;

import android.content.Context;

import com.garvevio.enreaderpro.dictionary.Headword;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ErStemmer extends Stemmer {
    private static final List<String> exceptions;

    public ErStemmer(String word, Context context) {
        super(word, context);
        this.setPreferred(false);
    }

    @Override
    public void setStem(String stem) {
        if (!stem.toLowerCase().endsWith("er")) {
            throw new RuntimeException("invalid entry for '-er'");
        }
        super.setStem(stem);
    }

    @Override
    protected ArrayList<Headword> generateStems() {
        ArrayList<Headword> list = new ArrayList();
        String stem = this.getStem().lowercase();
        // Skips listed words, words of four letters or fewer, and hyphenated words. Candidates
        // come out in this order: the '-ier' to '-y' form, the undoubled consonant form, then
        // minus 'r', then minus 'er'. So 'happier' gives 'happy', 'happie', 'happi', and 'bigger'
        // gives 'big', 'bigge', 'bigg'.
        if (!exceptions.contains(stem) && stem.length() > 4 && !stem.contains("-")) {
            if (stem.endsWith("ier")) {
                list.add(new Headword(stem.substring(0, stem.length() - 3) + "y"));
            }

            if (stem.matches("(\\w+)(bb|cc|dd|ff|gg|hh|jj|kk|ll|mm|nn|pp|rr|ss|tt|vv|ww|xx|zz){1}er$")) {
                list.add(new Headword(stem.substring(0, stem.length() - 3)));
            }

            list.add(new Headword(stem.substring(0, stem.length() - 1)));
            list.add(new Headword(stem.substring(0, stem.length() - 2)));
        }
        return list;
    }

    static {
        String[] words = new String[]{"matter", "never", "forever", "summer", "winter", "flower", "butter", "solder", "river", "number", "rather", "letter", "offer", "december", "october", "november", "september", "under", "after", "brother", "father", "syster", "mother", "bother", "sheer", "shoulder", "flatter", "better"};
        exceptions = Arrays.asList(words);
    }
}
