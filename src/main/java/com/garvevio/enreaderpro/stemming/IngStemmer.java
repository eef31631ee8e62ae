/*
 * Reverses '-ing' forms by building up to two candidate bases, the bare stem and the stem plus
 * 'e'. It collapses doubled final consonants and orders the candidates by word shape. Listed
 * words, words shorter than five letters and hyphenated words yield nothing.
 */
package com.garvevio.enreaderpro.stemming;

import android.content.Context;

import com.garvevio.enreaderpro.dictionary.Headword;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IngStemmer extends Stemmer {
    private static final List<String> exceptions = Arrays.asList("interesting", "evening", "morning", "cunning", "nothing", "something", "everything");

    public IngStemmer(String word, Context context) {
        super(word, context);
        this.setPreferred(false);
    }

    @Override
    public void setStem(String stem) {
        if (!stem.toLowerCase().endsWith("ing")) {
            throw new RuntimeException("invalid entry for '-ing'");
        }
        super.setStem(stem);
    }

    @Override
    protected ArrayList<Headword> generateStems() {
        ArrayList<Headword> list = new ArrayList<>();
        String stem = this.getStem().lowercase();
        String simple = null;
        String simpleStemWithE = null;
        if (!exceptions.contains(stem)) {
            if (stem.length() >= 5 && stem.indexOf("-") == -1) {
                // Sets the '+e' guess only when the '-ing' follows a single consonant other than y
                // that is not doubled. The word must also not be all consonants before '-ing', as
                // 'string' is. So 'making' gives 'make'.
                if (stem.matches("([\\w]+)(b|c|d|f|g|h|j|k|l|m|n|p|r|s|t|v|w|x|z){1}ing$") && !stem.matches("([\\w]+)(bb|cc|dd|ff|gg|hh|jj|kk|ll|mm|nn|pp|rr|ss|tt|vv|ww|xx|zz){1}ing$") && !stem.matches("^(b|c|d|f|g|h|j|k|l|m|n|p|r|s|t|v|w|x|z)+ing$")) {
                    simpleStemWithE = stem.substring(0, stem.length() - 3) + "e";
                }
                // When this test holds, the full stem minus '-ing' is kept, so 'telling',
                // 'puffing', 'buzzing', 'missing' and 'adding' keep their double letter. Otherwise
                // one letter of the doubled pair is dropped and added at once, so 'running' gives
                // 'run' and 'nodding' gives 'nod', ahead of any other candidate.
                if (!stem.matches("^([\\w]+)(bb|cc|gg|hh|jj|kk|mm|nn|pp|rr|tt|vv|ww|xx){1}ing") && (!stem.endsWith("lling") || stem.matches("^(b|c|d|f|g|h|j|k|l|m|n|p|r|s|t|v|w|x|y|z)*(a|e|i|o|u|y)+lling$") || stem.startsWith("re")) && (!stem.endsWith("ffing") || stem.matches("^(b|c|d|f|g|h|j|k|l|m|n|p|r|s|t|v|w|x|y|z)*(a|e|i|o|u|y)+ffing$")) && (!stem.endsWith("dding") || stem.equals("adding")) && (!stem.endsWith("zzing") || stem.matches("^(b|c|d|f|g|h|j|k|l|m|n|p|r|s|t|v|w|x|y|z)*(a|e|i|o|u|y)+zzing$"))) {
                    if (!stem.matches("^(b|c|d|f|g|h|j|k|l|m|n|p|r|s|t|v|w|x|z)+ing$")) {
                        simple = stem.substring(0, stem.length() - 3);
                    }
                } else {
                    String simple2 = stem.substring(0, stem.length() - 4);
                    list.add(new Headword(simple2));
                }

                // Words that start with a consonant (after an optional 'un') and have a consonant
                // before '-ing' list the bare stem first: 'making' gives 'mak', 'make'. Other
                // words put the 'e' form first: 'using' gives 'use', 'us'.
                if (stem.matches("^(un)?(b|c|d|f|g|h|j|k|l|m|n|p|r|s|t|v|w|x|z){1}(\\w+)(b|c|d|f|g|h|j|k|l|m|n|p|r|s|t|v|w|x|z){1}ing$")) {
                    if (simple != null) {
                        list.add(new Headword(simple));
                    }

                    if (simpleStemWithE != null) {
                        list.add(new Headword(simpleStemWithE));
                    }
                } else {
                    if (simpleStemWithE != null) {
                        list.add(new Headword(simpleStemWithE));
                    }

                    if (simple != null) {
                        list.add(new Headword(simple));
                    }
                }

            }
        }
        return list;
    }

}
