// Stand-in for AnkiDroid's API. AnkiDroid is another app; here its decks, models and notes
// live in static in-memory maps, which tests can read back.
package com.ichi2.anki.api;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AddContentApi {

	private static final String PACKAGE = "com.ichi2.anki";
	private static final String PERMISSION = "com.ichi2.anki.permission.READ_WRITE_DATABASE";

	/** A stored note. */
	public static class Note {
		public final long id;
		public final long modelId;
		public final long deckId;
		public final String[] fields;
		public final String tags;

		Note(long id, long modelId, long deckId, String[] fields, String tags) {
			this.id = id;
			this.modelId = modelId;
			this.deckId = deckId;
			this.fields = fields;
			this.tags = tags;
		}
	}

	/** Deck id to deck name. */
	public static final Map<Long, String> decks = new LinkedHashMap<>();
	/** Model id to model name. */
	public static final Map<Long, String> models = new LinkedHashMap<>();
	/** Model id to its number of fields. */
	public static final Map<Long, Integer> modelFieldCounts = new LinkedHashMap<>();
	/** The added notes, in order. */
	public static final List<Note> notes = new ArrayList<>();

	private static long nextId = 1;

	/**
	 * The context is ignored: all data lives in the static maps, not in AnkiDroid's database
	 * behind its content provider.
	 */
	public AddContentApi(Context context) {
	}

	/** AnkiDroid's package name when it is installed with its API (a content provider), else null. */
	public static String getAnkiDroidPackageName(Context context) {
		try {
			// Checks the named package for providers, while the library resolves AnkiDroid's
			// provider authority.
			return context.getPackageManager().getPackageInfo(PACKAGE, PackageManager.GET_PROVIDERS).providers != null ? PACKAGE : null;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/** The permission the API needs. */
	public static String checkRequiredPermission(Activity activity) {
		// Always gives the permission, while the library gives null when AnkiDroid does not
		// require it.
		return PERMISSION;
	}

	/** The id of the deck with this name, or null. */
	public Long findDeckIdByName(String deckName) {
		synchronized (AddContentApi.class) {
			for (Map.Entry<Long, String> deck : decks.entrySet()) {
				if (deck.getValue().equals(deckName)) {
					return deck.getKey();
				}
			}
			return null;
		}
	}

	/** Adds a deck and returns its id. */
	public Long addNewDeck(String deckName) {
		synchronized (AddContentApi.class) {
			long id = nextId++;
			decks.put(id, deckName);
			return id;
		}
	}

	/** The id of the model with this name and at least this many fields, or null. */
	public Long findModelIdByName(String modelName, int minFields) {
		synchronized (AddContentApi.class) {
			for (Map.Entry<Long, String> model : models.entrySet()) {
				if (model.getValue().equals(modelName) && modelFieldCounts.get(model.getKey()) >= minFields) {
					return model.getKey();
				}
			}
			return null;
		}
	}

	/** Adds a basic two-field (front, back) model and returns its id. */
	public Long addNewBasicModel(String modelName) {
		synchronized (AddContentApi.class) {
			long id = nextId++;
			models.put(id, modelName);
			modelFieldCounts.put(id, 2);
			return id;
		}
	}

	/** Adds a note and returns its id. */
	public Long addNote(long modelId, long deckId, String[] fields, String tags) {
		synchronized (AddContentApi.class) {
			long id = nextId++;
			notes.add(new Note(id, modelId, deckId, fields, tags));
			return id;
		}
	}
}
