/*
 * Strips '-less' to propose the word it was formed from, so 'hopeless' gives 'hope'. setStem,
 * called from the inherited constructor, refuses words without that ending.
 */
package com.garvevio.enreaderpro.stemming;

import android.content.Context;

import com.garvevio.enreaderpro.dictionary.Headword;

import java.util.ArrayList;
import java.util.List;

public class LessStemmer extends Stemmer {
    private static final List<String> exceptions = new ArrayList<String>();

    public LessStemmer(String word, Context context) {
        super(word, context);
        this.setPreferred(false);
    }

    @Override
    public void setStem(String stem) {
        if (!stem.toLowerCase().endsWith("less")) {
            throw new RuntimeException("invalid entry for '-less'");
        }
        super.setStem(stem);
    }

    @Override
    protected ArrayList<Headword> generateStems() {
        ArrayList<Headword> list = new ArrayList();
        String stem = this.getStem().lowercase();
        // The exception list starts empty, so only the length test filters. 'less' itself, at four
        // letters, yields nothing.
        if (stem.length() > 4 && !exceptions.contains(stem)) {
            list.add(new Headword(stem.substring(0, stem.length() - 4)));
        }
        return list;
    }
}
