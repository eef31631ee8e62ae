/*
 * Removes '-ment', and a hyphen left before it, to offer a verb base: 'agreement' gives 'agree'.
 * It marks itself preferred, so hasDefinition disregards any alternative headword.
 */
package com.garvevio.enreaderpro.stemming;

import android.content.Context;

import com.garvevio.enreaderpro.dictionary.Headword;

import java.util.ArrayList;

public class MentStemmer extends Stemmer {
    public MentStemmer(String word, Context context) {
        super(word, context);
        this.setPreferred(true);
    }

    @Override
    public void setStem(String stem) {
        if (!stem.toLowerCase().endsWith("ment")) {
            throw new RuntimeException("invalid entry for '-ment'");
        }
        super.setStem(stem);
    }

    @Override
    protected ArrayList<Headword> generateStems() {
        ArrayList<Headword> list = new ArrayList();
        String stem = this.getStem().lowercase();
        // The word needs more than seven letters, so 'payment' gives nothing. Five listed nouns,
        // such as 'department', are skipped.
        if (stem.length() > 7 && !stem.equals("instrument") && !stem.equals("department") && !stem.equals("experiment") && !stem.equals("defilement") && !stem.equals("temperament")) {
            list.add(new Headword(stem.replaceAll("ment$", "").replaceAll("\\-$", "")));
        }
        return list;
    }
}
