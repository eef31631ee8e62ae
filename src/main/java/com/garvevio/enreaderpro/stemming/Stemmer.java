/*
 * Base for the suffix-specific stemmers, plus a factory that picks one. create matches the
 * lower-cased word against suffixes. The constructor stores the word, a cleaned stem and the
 * original headword, and getStems calls generateStems once and caches the result. Subclasses
 * override setStem to check their suffix and generateStems to build candidates, while this base
 * version reads words out of the original headword's definition text. The preferred flag and the
 * optional alternative headword together decide hasDefinition.
 */
package com.garvevio.enreaderpro.stemming;

import android.content.Context;

import com.garvevio.enreaderpro.dictionary.Headword;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Stemmer implements Comparable {
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");
    protected String word = null;
    protected Headword stem = null;
    protected Headword alternative = null;
    protected Headword original = null;
    protected Integer offset = null;
    protected ArrayList<Headword> stems = null;
    protected boolean preferred = true;
    protected Marker marker = null;
    private ArrayList<Stemmer> children = null;
    protected final Context context;

    @Override
    public int compareTo(Object o) {
        return compareOriginal((Stemmer) o);
    }

    public static Stemmer create(String word, Context context) {
        String sword = word.toLowerCase();
        // The first matching test wins. '-ness' and '-less' are tested before plain '-s', or those
        // words would reach PluralStemmer. 'things' ends in 's', not 'ing', so it gets a
        // PluralStemmer. A word matching no suffix gets a base Stemmer.
        return sword.endsWith("ing") ? new IngStemmer(word, context) : (sword.endsWith("ed") ? new EdStemmer(word, context) : (sword.endsWith("ness") ? new NessStemmer(word, context) : (sword.endsWith("less") ? new LessStemmer(word, context) : (sword.endsWith("s") ? new PluralStemmer(word, context) : (sword.endsWith("ly") ? new LyStemmer(word, context) : (sword.endsWith("er") ? new ErStemmer(word, context) : (sword.endsWith("est") ? new EstStemmer(word, context) : (sword.endsWith("ee") ? new EeStemmer(word, context) : (sword.endsWith("ship") ? new ShipStemmer(word, context) : (sword.endsWith("ment") ? new MentStemmer(word, context) : (sword.endsWith("able") ? new AbleStemmer(word, context) : (sword.endsWith("en") ? new EnStemmer(word, context) : new Stemmer(word, context)))))))))))));
    }

    public Stemmer(String word, Context context) {
        this.context = context;
        this.word = copyWord(word);
        // setStem is overridable, so a subclass's suffix check runs here, before the subclass
        // constructor body. That override must not rely on subclass instance fields.
        setStem(word);
        setOriginal(word);
        // Subclass constructors run after this line and may set preferred back to false.
        setPreferred(true);
    }

    protected ArrayList<Headword> generateStems() {
        ArrayList<Headword> list = new ArrayList<Headword>();
        // spec1 finds each ' от ' followed by 2 to 30 ASCII lowercase letters and keeps the
        // letters after the four-character lead-in. spec2 is anchored to the start of the text, so
        // it matches at most once, and it skips a three-character lead-in.
        if (this.hasDefinition()) {
            String definition = this.getOriginal().getDefinition().describe();
            Pattern spec1 = Pattern.compile(" от [a-z]{2,30}");
            Pattern spec2 = Pattern.compile("^от [a-z]{2,30}");
            Matcher m = spec1.matcher(definition);
            while (m.find()) {
                String found = definition.substring(m.start() + 4, m.end());
                list.add(new Headword(found));
            }
            m = spec2.matcher(definition);
            while (m.find()) {
                String found = definition.substring(3, m.end());
                list.add(new Headword(found));
            }

        }
        return list;
    }

    public Headword getStem() {
        return this.stem;
    }

    public void setStem(String stem) {
        // Keeps digits, word characters, whitespace, hyphens, apostrophes and backticks, then
        // lower-cases, so 'Don't!' becomes 'don't'.
        this.stem = new Headword(stem.replaceAll("[^\\d\\w\\s\\-'`]", "").toLowerCase());
    }

    public void setAlternative(Headword alternative) {
        this.alternative = alternative;
    }

    public Headword getAlternative() {
        return this.alternative;
    }

    public ArrayList<Headword> getStems() {
        // Candidates are built on the first call only. Later calls return the same cached list,
        // even if setStem has been called since.
        if (this.stems == null) {
            this.stems = this.generateStems();
        }
        return this.stems;
    }

    public Headword getOriginal() {
        return this.original;
    }

    protected void setOriginal(String original) {
        this.original = new Headword(original);
    }

    public boolean isPreferred() {
        return this.preferred;
    }

    public void setPreferred(boolean preferred) {
        this.preferred = preferred;
    }

    public boolean hasDefinition() {
        // True when the original has a definition, or when there is an alternative that has one
        // and this stemmer is not preferred.
        return this.original.hasDefinition() || !(this.alternative == null || this.isPreferred() || !this.alternative.hasDefinition());
    }

    private String copyWord(String word) {
        return word;
    }

    public int compareOriginal(Stemmer other) {
        return this.getOriginal().lowercase().compareTo(other.getOriginal().lowercase());
    }

    public void addChild(Stemmer stemmer) {
        // children stays null until the first addChild, so getChildren can return null.
        this.children = this.children != null ? this.children : new ArrayList<Stemmer>();
        this.children.add(stemmer);
    }

    public ArrayList<Stemmer> getChildren() {
        return this.children;
    }

    public Integer getOffset() {
        return this.offset;
    }

    public void setOffset(Integer offset) {
        this.offset = offset;
    }

    public class Marker {
    }
}
