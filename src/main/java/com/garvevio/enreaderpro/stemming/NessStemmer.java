/*
 * Removes '-ness' to reach the adjective, adding '-liness' and '-iness' variants ahead of the
 * plain cut. It is marked preferred, and setStem throws for words without '-ness'.
 */
package com.garvevio.enreaderpro.stemming;

import android.content.Context;

import com.garvevio.enreaderpro.dictionary.Headword;

import java.util.ArrayList;

public class NessStemmer extends Stemmer {
    public NessStemmer(String word, Context context) {
        super(word, context);
        this.setPreferred(true);
    }

    @Override
    public void setStem(String stem) {
        if (!stem.toLowerCase().endsWith("ness")) {
            throw new RuntimeException("invalid entry for '-ness'");
        }
        super.setStem(stem);
    }

    @Override
    protected ArrayList<Headword> generateStems() {
        ArrayList<Headword> list = new ArrayList();
        String stem = this.getStem().lowercase();
        // 'loveliness' gives 'love', 'lovely', 'loveli' because both special rules fire before the
        // plain cut. 'happiness' gives 'happy', 'happi'. Words of seven letters or fewer, like
        // 'illness', give nothing.
        if (stem.length() > 7) {
            if (stem.endsWith("liness")) {
                list.add(new Headword(stem.replaceAll("liness$", "")));
            }

            if (stem.endsWith("iness")) {
                list.add(new Headword(stem.replaceAll("iness$", "y")));
            }

            list.add(new Headword(stem.replaceAll("ness$", "")));
        }
        return list;
    }
}
