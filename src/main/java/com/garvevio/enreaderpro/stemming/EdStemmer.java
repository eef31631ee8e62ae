/*
 * Guesses dictionary forms for an '-ed' word by trimming the ending in several ways and returning
 * every candidate in a fixed order for later lookup. The Stemmer constructor calls the overridden
 * setStem, so building one from a word that does not end in '-ed' throws.
 */
package com.garvevio.enreaderpro.stemming;

import android.content.Context;

import com.garvevio.enreaderpro.dictionary.Headword;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EdStemmer extends Stemmer {
    private static final List<String> exceptions = Arrays.asList("meed", "need", "proceed");

    public EdStemmer(String word, Context context) {
        super(word, context);
        this.setPreferred(false);
    }

    @Override
    public void setStem(String stem) {
        if (!stem.toLowerCase().endsWith("ed")) {
            throw new RuntimeException("invalid entry for '-ed'");
        }
        super.setStem(stem);
    }

    @Override
    protected ArrayList<Headword> generateStems() {
        ArrayList<Headword> list = new ArrayList<>();
        String stem = this.getStem().lowercase();
        // Words listed in exceptions and words of three letters or fewer give nothing. 'carried'
        // gives 'carry', 'carrie', 'carri' in that order. 'baked' gives 'bake', 'bak'. 'stopped'
        // gives 'stoppe', 'stopp', then 'stop' from the doubled-consonant rule.
        if (stem.length() > 3 && !exceptions.contains(stem)) {
            if (stem.endsWith("ied")) {
                list.add(new Headword(stem.substring(0, stem.length() - 3) + "y"));
            }
            list.add(new Headword(stem.substring(0, stem.length() - 1)));
            list.add(new Headword(stem.substring(0, stem.length() - 2)));
            if (stem.matches("^[a-z]+(bb|cc|dd|ff|gg|hh|jj|kk|ll|mm|nn|pp|rr|ss|tt|vv|ww|xx|yy|zz)ed$")) {
                list.add(new Headword(stem.substring(0, stem.length() - 3)));
            }

        }
        return list;
    }
}
