/*
 * Derives candidate bases for '-ee' nouns by dropping one, two or three letters, with an extra
 * '-y' rule for '-iee' forms. It marks itself preferred, and Stemmer.hasDefinition then disregards
 * any alternative headword.
 */
package com.garvevio.enreaderpro.stemming;

import android.content.Context;

import com.garvevio.enreaderpro.dictionary.Headword;

import java.util.ArrayList;

public class EeStemmer extends Stemmer {
    public EeStemmer(String word, Context context) {
        super(word, context);
        this.setPreferred(true);
    }

    @Override
    public void setStem(String stem) {
        if (!stem.toLowerCase().endsWith("ee")) {
            throw new RuntimeException("invalid entry for '-ee'");
        }
        super.setStem(stem);
    }

    @Override
    protected ArrayList<Headword> generateStems() {
        ArrayList<Headword> list = new ArrayList<>();
        String stem = this.getStem().lowercase();
        // Words of four letters or fewer, or containing a hyphen, yield nothing. 'employee' gives
        // 'employ' then 'employe'. A doubled consonant before '-ee' puts the three-letter cut
        // ahead of both.
        if (stem.length() > 4 && !stem.contains("-")) {
            if (stem.endsWith("iee")) {
                list.add(new Headword(stem.substring(0, stem.length() - 3) + "y"));
            }

            if (stem.matches("(\\w+)(bb|cc|dd|ff|gg|hh|jj|kk|ll|mm|nn|pp|rr|ss|tt|vv|ww|xx|zz){1}ee$")) {
                list.add(new Headword(stem.substring(0, stem.length() - 3)));
            }

            list.add(new Headword(stem.substring(0, stem.length() - 2)));
            list.add(new Headword(stem.substring(0, stem.length() - 1)));
        }
        return list;
    }
}
