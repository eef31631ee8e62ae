/*
 * Produces candidate roots for '-en' participles and adjectives, both bare and with an 'e' put
 * back. The inherited constructor runs setStem, which rejects any word that does not end in '-en'.
 */
package com.garvevio.enreaderpro.stemming;

import android.content.Context;

import com.garvevio.enreaderpro.dictionary.Headword;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EnStemmer extends Stemmer {
    private static final List<String> exceptions;

    public EnStemmer(String word, Context context) {
        super(word, context);
        this.setPreferred(false);
    }

    @Override
    public void setStem(String stem) {
        if (!stem.toLowerCase().endsWith("en")) {
            throw new RuntimeException("invalid entry for '-en'");
        }
        super.setStem(stem);
    }

    @Override
    protected ArrayList<Headword> generateStems() {
        ArrayList<Headword> list = new ArrayList();
        String stem = this.getStem().lowercase();
        // Requires more than five letters, so 'taken' gives nothing. 'broken' gives 'brok' and
        // 'broke'. 'written' gives 'writt' and 'writte', then 'writ' and 'write' from the
        // doubled-consonant branch.
        if (!exceptions.contains(stem) && stem.length() > 5) {
            list.add(new Headword(stem.replaceAll("en$", "")));
            list.add(new Headword(stem.replaceAll("en$", "e")));
            if (stem.matches("(\\w+)(bb|cc|dd|ff|gg|hh|jj|kk|ll|mm|nn|pp|rr|ss|tt|vv|ww|xx|zz){1}en$")) {
                list.add(new Headword(stem.substring(0, stem.length() - 3)));
                list.add(new Headword(stem.substring(0, stem.length() - 3) + "e"));
            }
        }
        return list;
    }

    static {
        String[] words = new String[]{"albumen", "alien", "baleen", "been"};
        exceptions = Arrays.asList(words);
    }
}
