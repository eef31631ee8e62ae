/*
 * Proposes the base of an '-able' word by cutting those four letters, so 'readable' gives 'read'.
 * The inherited constructor calls setStem, and setStem throws for any word not ending in '-able'.
 */
package com.garvevio.enreaderpro.stemming;

import android.content.Context;

import com.garvevio.enreaderpro.dictionary.Headword;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AbleStemmer extends Stemmer {
    private static final List<String> exceptions;

    AbleStemmer(String word, Context context) {
        super(word, context);
        this.setPreferred(false);
    }

    @Override
    public void setStem(String stem) {
        if (!stem.toLowerCase().endsWith("able")) {
            throw new RuntimeException("invalid entry for '-able'");
        }
        super.setStem(stem);
    }

    @Override
    protected ArrayList<Headword> generateStems() {
        ArrayList<Headword> list = new ArrayList();
        String stem = this.getStem().lowercase();
        // The word needs more than the four suffix letters, so 'able' alone gives an empty list.
        // Words in exceptions, such as 'capable', also give an empty list.
        if (stem.length() > 4 && !exceptions.contains(stem)) {
            list.add(new Headword(stem.substring(0, stem.length() - 4)));
        }
        return list;
    }

    static {
        String[] words = new String[]{"capable"};
        exceptions = Arrays.asList(words);
    }
}
