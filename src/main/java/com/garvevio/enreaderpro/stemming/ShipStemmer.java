/*
 * Cuts '-ship', and any hyphen before it, to reach the underlying noun, so 'friendship' gives
 * 'friend'. The word must exceed seven letters, so 'worship' gives nothing. The stemmer marks
 * itself preferred, and setStem rejects other endings.
 */
package com.garvevio.enreaderpro.stemming;

import android.content.Context;

import com.garvevio.enreaderpro.dictionary.Headword;

import java.util.ArrayList;

public class ShipStemmer extends Stemmer {
    public ShipStemmer(String word, Context context) {
        super(word, context);
        this.setPreferred(true);
    }

    @Override
    public void setStem(String stem) {
        if (!stem.toLowerCase().endsWith("ship")) {
            throw new RuntimeException("invalid entry for '-ship'");
        }
        super.setStem(stem);
    }

    @Override
    protected ArrayList<Headword> generateStems() {
        ArrayList<Headword> list = new ArrayList();
        String stem = this.getStem().lowercase();
        if (stem.length() > 7) {
            list.add(new Headword(stem.replaceAll("ship$", "").replaceAll("\\-$", "")));
        }
        return list;
    }
}
