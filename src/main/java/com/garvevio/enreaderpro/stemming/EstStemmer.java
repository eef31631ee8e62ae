/*
 * Undoes superlative '-est' endings, returning the '-y' form and the undoubled form ahead of the
 * plain cuts. Nouns in the exception list give nothing. setStem, called during construction,
 * throws unless the word ends in '-est'.
 */
package com.garvevio.enreaderpro.stemming;

import android.content.Context;

import com.garvevio.enreaderpro.dictionary.Headword;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EstStemmer extends Stemmer {
    private static final List<String> exceptions;

    public EstStemmer(String word, Context context) {
        super(word, context);
        this.setPreferred(false);
    }

    @Override
    public void setStem(String stem) {
        if (!stem.toLowerCase().endsWith("est")) {
            throw new RuntimeException("invalid entry for '-est'");
        }
        super.setStem(stem);
    }

    @Override
    protected ArrayList<Headword> generateStems() {
        ArrayList<Headword> list = new ArrayList();
        String stem = this.getStem().lowercase();
        // 'happiest' gives 'happy', 'happi', 'happie'. 'biggest' gives 'big', 'bigg', 'bigge'.
        // Four-letter words such as 'best' give nothing.
        if (stem.length() > 4 && !exceptions.contains(stem)) {
            if (stem.endsWith("iest")) {
                list.add(new Headword(stem.substring(0, stem.length() - 4) + "y"));
            }

            if (stem.matches("(\\w+)(bb|cc|dd|ff|gg|hh|jj|kk|ll|mm|nn|pp|rr|ss|tt|vv|ww|xx|zz){1}est$")) {
                list.add(new Headword(stem.substring(0, stem.length() - 4)));
            }

            list.add(new Headword(stem.substring(0, stem.length() - 3)));
            list.add(new Headword(stem.substring(0, stem.length() - 2)));
        }
        return list;
    }

    static {
        String[] words = new String[]{"interest", "forest"};
        exceptions = Arrays.asList(words);
    }
}
