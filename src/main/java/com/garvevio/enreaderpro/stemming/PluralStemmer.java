/*
 * Undoes '-s', '-es' and '-ies' plural endings, returning every cut that applies, from the
 * one-letter cut to the '-y' form. Any word ending in 's' passes setStem, but create sends '-ness'
 * and '-less' words to their own stemmers.
 */
package com.garvevio.enreaderpro.stemming;

import android.content.Context;

import com.garvevio.enreaderpro.dictionary.Headword;

import java.util.ArrayList;

public class PluralStemmer extends Stemmer {
    public PluralStemmer(String word, Context context) {
        super(word, context);
        this.setPreferred(false);
    }

    @Override
    public void setStem(String stem) {
        if (!stem.toLowerCase().endsWith("s")) {
            throw new RuntimeException("invalid entry for '-s'");
        }
        super.setStem(stem);
    }

    @Override
    protected ArrayList<Headword> generateStems() {
        ArrayList<Headword> list = new ArrayList();
        String stem = this.getStem().lowercase();
        // 'cities' gives 'citie', 'citi', 'city', and 'boxes' gives 'boxe', 'box'. Words ending in
        // 'ss' and words of three letters or fewer, like 'bus', give nothing.
        if (stem.length() > 3 && !stem.endsWith("ss")) {
            list.add(new Headword(stem.substring(0, stem.length() - 1)));
            if (stem.endsWith("es")) {
                list.add(new Headword(stem.substring(0, stem.length() - 2)));
            }

            if (stem.endsWith("ies")) {
                list.add(new Headword(stem.substring(0, stem.length() - 3) + "y"));
            }
        }
        return list;
    }

}
