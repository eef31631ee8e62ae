/*
 * Keeps the reader's SQLite data in one database: a word dictionary, phrase groups with their
 * phrases, saved memory entries, books and per-position translations. The two loaders and the gzip
 * import rebuild the word and phrase tables inside one transaction each. They parse each line into
 * a small key map and move a progress dialog as rows go in. Lookups and saves then run single
 * queries or reuse compiled insert statements held in fields. close() releases those statements
 * and the connection, so no other method should be called after it.
 */
package com.garvevio.enreaderpro.storage;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.garvevio.enreaderpro.LanguageOption;
import com.garvevio.enreaderpro.ErrorLogger;
import com.garvevio.enreaderpro.dictionary.IndexedLabel;
import com.garvevio.enreaderpro.dictionary.LookupEntry;
import com.garvevio.enreaderpro.memories.BookInfo;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class WordStore
{
	private Context context = null;
	private AssetManager assets;
	private ProgressDialog progressDialog = null;
	private SQLiteDatabase database;
	private SQLiteStatement openStatement = null;

	/**
	 * getWritableDatabase opens or creates the file, which runs DatabaseHelper.onCreate or
	 * onUpgrade first when needed; no progress dialog is kept, so reportProgress does nothing for
	 * this instance.
	 */
	public WordStore(Context context, AssetManager assets)
	{
		this.context = context;
		this.assets = assets;
		DatabaseHelper dbHelper = new DatabaseHelper(this.context);
		this.database = dbHelper.getWritableDatabase();
	}

	/**
	 * Same as the other constructor, but keeps the dialog so that the load and import methods can
	 * move its bar while they insert rows.
	 */
	public WordStore(Context context, AssetManager assets, ProgressDialog progressDialog)
	{
		this.context = context;
		this.assets = assets;
		this.progressDialog = progressDialog;
		DatabaseHelper dbHelper = new DatabaseHelper(this.context);
		this.database = dbHelper.getWritableDatabase();
	}

	/**
	 * Releases the statements that were compiled lazily and kept in fields, then the connection;
	 * each one is checked for null because it is compiled only on first use.
	 */
	public void close()
	{
		if (cachedStatement != null)
		{
			cachedStatement.close();
		}
		if (insertTranslationStatement != null)
		{
			insertTranslationStatement.close();
		}
		if (database != null)
		{
			database.close();
		}
		if (openStatement != null)
		{
			openStatement.close();
		}
	}

	/**
	 * Rebuilds the words table first, then the phrase tables; each step has its own transaction,
	 * so a failure in the phrase step leaves the new words committed. The language's dictionary id
	 * chooses which column of the phrase files becomes the translation.
	 */
	public synchronized void loadDictionaries(LanguageOption dictionaryLanguage)
	{
		loadWordsFromAssets(database);
		loadPhrasesFromAssets(database, dictionaryLanguage.getDictionaryId());
	}

	/**
	 * Replaces the words table with every line of every asset under dict/dict. Only the word
	 * column is filled, so translation and pron stay null for these rows.
	 */
	private synchronized void loadWordsFromAssets(SQLiteDatabase database)
	{
		// Progress is rows inserted divided by this total; for example, 23870 rows gives round(0.5
		// * 100) = 50.
		int recordsTotal=47740;
		int wordsLoaded=0;
		InputStream inputStream = null;
		InputStreamReader inputStreamReader = null;
		BufferedReader buffReader = null;
		SQLiteStatement wordStatement = null;
		database.beginTransaction();
		try
		{
			// The delete runs inside the transaction, so it rolls back with the inserts below.
			database.delete(TABLE_WORDS, null, null);
			String[] dictFiles = assets.list("dict/dict");
			wordStatement = database.compileStatement
			(
				"INSERT INTO " + TABLE_WORDS + " " +
				"(`" + FIELD_WORD + "`) " +
				"VALUES (?)"
			);
			for(int i=0; i<dictFiles.length; i++)
			{
				inputStream = assets.open("dict/dict/"+dictFiles[i]);
				inputStreamReader = new InputStreamReader(inputStream);
				buffReader = new BufferedReader(inputStreamReader);
				String line = null;
				while((line = buffReader.readLine()) != null)
				{
					// The unique word_index makes a repeated line throw SQLiteConstraintException.
					// The catch below takes only IOException, so that exception leaves the method,
					// and endTransaction rolls back the whole load.
					wordStatement.bindString(1, line);
					wordStatement.execute();
					wordStatement.clearBindings();
					wordsLoaded++;
					reportProgress((float)Math.round(((float)wordsLoaded/(float)recordsTotal)*100));
				}
				buffReader.close();
				inputStreamReader.close();
				inputStream.close();
			}
			// Reached only after every file has been read, so an IOException skips it and
			// endTransaction undoes the delete and all inserts.
			database.setTransactionSuccessful();
		}
		catch(IOException e)
		{
			ErrorLogger.logError("5", e);
		}
		finally
		{
			database.endTransaction();
			if (wordStatement != null)
			{
				wordStatement.close();
			}
			try
			{
				if (inputStream != null)
				{
					inputStream.close();
				}
				if (buffReader != null)
				{
					buffReader.close();
				}
			}
			catch (IOException e)
			{
				ErrorLogger.logError("6", e);
			}
		}
	}

	/**
	 * Replaces both phrase tables with the lines of every asset under dict/phrases. A group line
	 * opens a new group row, and the phrase lines after it point to that group's id until the next
	 * group line.
	 */
	private synchronized void loadPhrasesFromAssets(SQLiteDatabase database, int phraseColIdx)
	{
		InputStream inputStream = null;
		InputStreamReader inputStreamReader = null;
		BufferedReader buffReader = null;
		SQLiteStatement phraseStatement = null;
		SQLiteStatement phraseGroupStatement = null;
		database.beginTransaction();
		try
		{
			database.delete(TABLE_PHRASES, null, null);
			database.delete(TABLE_PHRASE_GROUPS, null, null);
			String[] dictFiles = assets.list("dict/phrases");
			phraseStatement = database.compileStatement
			(
				"INSERT INTO " + TABLE_PHRASES + " " +
				"(`" + FIELD_PHRASE_GROUP_ID + "`, `" + FIELD_PHRASE_PHRASE + "`, `" + FIELD_PHRASE_TRANSLATION + "`, `" + FIELD_PHRASE_REGEXP + "`, `" + FIELD_PHRASE_IS_REGEXP + "`) " +
				"VALUES (?, ?, ?, ?, ?)"
			);
			phraseGroupStatement = database.compileStatement
			(
				"INSERT INTO " + TABLE_PHRASE_GROUPS + " " +
				"(`" + FIELD_PHRASE_GROUPS_REGEXP + "`) " +
				"VALUES (?)"
			);
			// Holds the id of the group opened by the last group line; null means the phrases that
			// follow are stored with a null group_id.
			Integer currentPhraseGroupId = null;
			int phrasesLoaded = 0;
			int recordsTotal = 47740;
			// Phrase progress starts at this offset, so the bar goes on from where the word load
			// left it: the first phrase gives round(45001 / 47740 * 100) = 94.
			int phrasesOffset = 45000;
			HashMap<String, String> phraseProperties = null;
			for(int i=0; i < dictFiles.length; i++)
			{
				inputStream = assets.open("dict/phrases/" + dictFiles[i]);
				inputStreamReader = new InputStreamReader(inputStream);
				buffReader = new BufferedReader(inputStreamReader);
				String line;
				while((line = buffReader.readLine()) != null)
				{
					phraseProperties = parsePhraseLine(line, phraseColIdx);
					if (phraseProperties.get(LANG_DICT_PHRASE_ROW_TYPE_KEY).equals(LANG_DICT_PHRASE_ROW_TYPE_GROUP))
					{
						if (phraseProperties.containsKey(LANG_DICT_PHRASE_REGEXP_KEY))
						{
							phraseGroupStatement.bindString(1, phraseProperties.get(LANG_DICT_PHRASE_REGEXP_KEY));
							// executeInsert returns the new AUTOINCREMENT row id, which the
							// following phrase rows bind as their group_id.
							currentPhraseGroupId = (int) phraseGroupStatement.executeInsert();
							phraseGroupStatement.clearBindings();
						}
						else
						{
							// A group line with no title after the marker ends the current group
							// without making a row.
							currentPhraseGroupId = null;
						}
					}
					else
					{
						// Phrase lines whose chosen translation column is empty are not stored.
						if (!phraseProperties.get(LANG_DICT_PHRASE_TRANSLATION_KEY).equals(""))
						{
							if (currentPhraseGroupId != null)
							{
								phraseStatement.bindLong(1, currentPhraseGroupId);
							}
							else
							{
								phraseStatement.bindNull(1);
							}
							phraseStatement.bindString(2, phraseProperties.get(LANG_DICT_PHRASE_PHRASE_KEY));
							phraseStatement.bindString(3, phraseProperties.get(LANG_DICT_PHRASE_TRANSLATION_KEY));
							// With no regexp column, the plain phrase fills the regexp column and
							// is_regexp is 0, so a match string is always present for getPhrases.
							if (!phraseProperties.get(LANG_DICT_PHRASE_REGEXP_KEY).equals(""))
							{
								phraseStatement.bindString(4, phraseProperties.get(LANG_DICT_PHRASE_REGEXP_KEY));
								phraseStatement.bindLong(5, 1);
							}
							else
							{
								phraseStatement.bindString(4, phraseProperties.get(LANG_DICT_PHRASE_PHRASE_KEY));
								phraseStatement.bindLong(5, 0);
							}
							phraseStatement.execute();
							phraseStatement.clearBindings();
						}
					}
					// Counted for every line, whether it was stored, skipped or a group line.
					phrasesLoaded++;
					reportProgress((float) Math.round(((float) (phrasesOffset + phrasesLoaded) / (float) recordsTotal) * 100));
				}
				buffReader.close();
				inputStreamReader.close();
				inputStream.close();
			}
			database.setTransactionSuccessful();
		}
		catch(IOException e)
		{
			ErrorLogger.logError("7", e);
		}
		finally
		{
			database.endTransaction();
			if (phraseStatement != null)
			{
				phraseStatement.close();
			}
			if (phraseGroupStatement != null)
			{
				phraseGroupStatement.close();
			}
			try
			{
				if (inputStream != null)
				{
					inputStream.close();
				}
				if (buffReader != null)
				{
					buffReader.close();
				}
			}
			catch (IOException e)
			{
				ErrorLogger.logError("8", e);
			}
		}
	}

	/**
	 * Turns one phrase file line into a key map. Lines starting with ">>" are group lines; all
	 * others are phrase lines split on the literal ":|:" separator.
	 */
	private HashMap<String, String> parsePhraseLine(String line, int phraseColIdx)
	{
		HashMap<String, String> result = new HashMap<String, String>();
		if (!line.startsWith(">>"))
		{
			// The limit of 5 keeps any later separators inside the fifth element. A line with
			// fewer columns than phraseColIdx + 1 makes the lookup below throw
			// ArrayIndexOutOfBoundsException.
			String[] phraseCols = line.split(":\\|:", 5);
			result.put(LANG_DICT_PHRASE_ROW_TYPE_KEY, LANG_DICT_PHRASE_ROW_TYPE_PHRASE);
			result.put(LANG_DICT_PHRASE_PHRASE_KEY, phraseCols[0]);
			result.put(LANG_DICT_PHRASE_REGEXP_KEY, phraseCols[1]);
			result.put(LANG_DICT_PHRASE_TRANSLATION_KEY, phraseCols[phraseColIdx]);
		}
		else
		{
			result.put(LANG_DICT_PHRASE_ROW_TYPE_KEY, LANG_DICT_PHRASE_ROW_TYPE_GROUP);
			String phraseGroupTitle = line;
			// The title is everything from the fourth character on; for example ">> ^the" gives
			// "^the". A line whose trimmed length is 2 or less, such as ">>", gets no regexp key.
			if (phraseGroupTitle.trim().length() > 2)
			{
				phraseGroupTitle = phraseGroupTitle.substring(3);
				result.put(LANG_DICT_PHRASE_REGEXP_KEY, phraseGroupTitle);
			}
		}
		return result;
	}

	/**
	 * Replaces the whole words table with the lines of a gzip file, each
	 * "word:|:translation:|:pron". As with the asset load, the delete is inside the transaction
	 * and an IOException rolls back the delete and the inserts.
	 */
	public synchronized void importWordsFromGzip(String fileName)
	{
		InputStream inputStream = null;
		InputStream gzipInputStream = null;
		InputStreamReader inputStreamReader = null;
		BufferedReader buffReader = null;
		SQLiteStatement wordStatement = null;
		database.beginTransaction();
		try
		{
			database.delete(TABLE_WORDS, null, null);
			wordStatement = database.compileStatement
			(
				"INSERT INTO " + TABLE_WORDS + " " +
				"(`" + FIELD_WORD + "`, `" + FIELD_TRANSLATION + "`, `" + FIELD_PRON + "`) " +
				"VALUES (?, ?, ?)"
			);
			inputStream = new FileInputStream(fileName);
			// The file is read as gzip, decoded with the platform default charset and read line by
			// line.
			gzipInputStream = new GZIPInputStream(inputStream);
			inputStreamReader = new InputStreamReader(gzipInputStream);
			buffReader = new BufferedReader(inputStreamReader);
			String line;
			float recordsTotal = 47740;
			float recordsLoaded = 0;
			float progress;
			HashMap<String, String> imsParsedLine;
			while((line = buffReader.readLine()) != null)
			{
				imsParsedLine = parseWordLine(line);
				wordStatement.bindString(1, imsParsedLine.get(LANG_DICT_WORD_KEY));
				if (imsParsedLine.get(LANG_DICT_TRANSLATION_KEY) != null)
				{
					wordStatement.bindString(2, imsParsedLine.get(LANG_DICT_TRANSLATION_KEY));
				}
				else
				{
					wordStatement.bindNull(2);
				}
				if (imsParsedLine.get(LANG_DICT_PRON_KEY) != null)
				{
					wordStatement.bindString(3, imsParsedLine.get(LANG_DICT_PRON_KEY));
				}
				else
				{
					wordStatement.bindNull(3);
				}
				wordStatement.execute();
				wordStatement.clearBindings();
				recordsLoaded++;
				// The float division keeps the fraction; 11935 of 47740 rows gives 25.0 before the
				// value goes to the dialog.
				progress = Math.round(recordsLoaded/recordsTotal*100);
				reportProgress(progress);
			}
			// Reached only when every line has been read, so an IOException rolls back the delete
			// and all inserts. A duplicate word breaks the unique word_index, and that exception
			// is not caught here.
			database.setTransactionSuccessful();
			buffReader.close();
			inputStreamReader.close();
		}
		catch(IOException e)
		{
			ErrorLogger.logError("9", e);
		}
		finally
		{
			database.endTransaction();
			if (wordStatement != null)
			{
				wordStatement.close();
			}
			try
			{
				if (inputStream != null)
				{
					inputStream.close();
				}
				if (gzipInputStream != null)
				{
					gzipInputStream.close();
				}
				if (buffReader != null)
				{
					buffReader.close();
				}
			}
			catch (IOException e)
			{
				ErrorLogger.logError("10", e);
			}
		}
	}

	/**
	 * Splits "word:|:translation:|:pron" into a map whose three keys are always present. Missing
	 * or blank parts map to null, for example "cat:|:gato:|: " gives pron null.
	 */
	private static HashMap<String, String> parseWordLine(String line)
	{
		HashMap<String, String> result = new HashMap<String, String>();
		String word = null;
		String translation = null;
		String pron = null;
		// Without a limit, split drops trailing empty strings, so "cat:|:" yields one element and
		// the translation becomes null.
		String[] parsedLine = line.split(":\\|:");
		word = (parsedLine.length > 0) ? parsedLine[0] : null;
		translation = (parsedLine.length > 1 && !parsedLine[1].trim().equals("")) ? parsedLine[1] : null;
		pron = (parsedLine.length > 2 && !parsedLine[2].trim().equals("")) ? parsedLine[2] : null;
		result.put(LANG_DICT_WORD_KEY, word);
		result.put(LANG_DICT_TRANSLATION_KEY, translation);
		result.put(LANG_DICT_PRON_KEY, pron);
		return result;
	}

	/**
	 * Expects a percentage; it is rounded to an int for the dialog.
	 */
	private void reportProgress(float progress)
	{
		if (progressDialog != null)
		{
			progressDialog.setProgress(Math.round(progress));
		}
	}

	/**
	 * Returns the translation and pronunciation of the first row whose word equals the argument
	 * exactly, or null when there is none; either column may be null.
	 */
	public WordEntry findWord(String word)
	{
		WordEntry result = null;
		Cursor c = null;
		try
		{
			c = database.rawQuery(
					"SELECT `" + FIELD_TRANSLATION + "`, `" + FIELD_PRON + "`  FROM " + TABLE_WORDS + " " +
							"WHERE `" + FIELD_WORD + "` = ? " +
							"LIMIT 1",
					new String[]{word});
			if (c.getCount() > 0)
			{
				c.moveToFirst();
				result = new WordEntry();
				result.setTranslation(c.getString(0));
				result.setPron(c.getString(1));
			}
		}catch(SQLiteDoneException e)
		{
			ErrorLogger.logError("12", e);
		}
		finally
		{
			if (c != null)
				c.close();
		}
		return result;
	}

	/**
	 * Deletes the memory row with this _id; an id with no row deletes nothing.
	 */
	public void deleteMemoryEntry(int rowId)
	{
		String strId = String.valueOf(rowId);
		if (strId != null)
			database.delete(TABLE_MEMORY, FIELD_MEMORY_ID + " = ?", new String[]{strId});
	}

	/**
	 * Returns every group as id and regexp label, or an empty list when the table is empty or the
	 * query fails.
	 */
	public ArrayList<IndexedLabel> getPhraseGroups()
	{
		ArrayList<IndexedLabel> result = new ArrayList<IndexedLabel>(0);
		Cursor c = null;
		try
		{
			// A null column list returns every column in table order, _id then regexp, which is
			// what indexes 0 and 1 below rely on.
			c = database.query(TABLE_PHRASE_GROUPS, null, null, null, null, null, null);
			if (c != null && c.getCount() > 0)
			{
				result = new ArrayList<IndexedLabel>(c.getCount());
				c.moveToFirst();
				while (!c.isAfterLast())
				{
					IndexedLabel phraseGroup = new IndexedLabel();
					phraseGroup.setIndex(c.getInt(0));
					phraseGroup.setLabel(c.getString(1));
					result.add(phraseGroup);
					c.moveToNext();
				}
			}
		}
		catch(Exception ex)
		{
			ErrorLogger.logError("14", ex);
		}
		finally
		{
			if (c != null)
				c.close();
		}
		return result;
	}

	/**
	 * Lists the matchers of one group without the phrase text and translation; loadPhrase fills
	 * those in later by id.
	 */
	public ArrayList<LookupEntry> getPhrases(Integer phraseGroupId)
	{
		Cursor c = null;
		ArrayList<LookupEntry> result = new ArrayList<LookupEntry>();
		String[] columnsToSelect = new String[]{FIELD_ID, FIELD_PHRASE_REGEXP, FIELD_PHRASE_IS_REGEXP};
		String groupWhere = null;
		String[] groupWhereArgs = null;

		if (phraseGroupId != null)
		{
			groupWhere = FIELD_PHRASE_GROUP_ID + " = ?";
			groupWhereArgs = new String[]{String.valueOf(phraseGroupId)};
		}
		else
		{
			// In SQL a comparison with NULL is never true, so "= ?" could not find the rows stored
			// without a group; IS NULL is needed.
			groupWhere = FIELD_PHRASE_GROUP_ID + " IS NULL";
			groupWhereArgs = null;
		}

		try
		{
			c = database.query(TABLE_PHRASES, columnsToSelect, groupWhere, groupWhereArgs, null, null, null);
			if (c != null && c.getCount() > 0)
			{
				c.moveToFirst();
				LookupEntry phrase = null;
				while(!c.isAfterLast())
				{
					// Column 0 is the phrase row id. The pattern gets
					// the match string and the regexp flag gets is_regexp (0 or 1).
					phrase = new LookupEntry(c.getInt(0));
					phrase.setPattern(c.getString(1));
					phrase.setRegexp(c.getInt(2));
					result.add(phrase);
					c.moveToNext();
				}
			}
		}
		catch(Exception ex)
		{
			ErrorLogger.logError("15", ex);
		}
		finally
		{
			if (c != null)
				c.close();
		}
		return result;
	}

	/**
	 * Fills the given entry in place, its phrase and translation from their columns,
	 * and returns that same object. The entry is left unchanged when no row has its id.
	 */
	public LookupEntry loadPhrase(LookupEntry entry)
	{
		LookupEntry result = entry;
		Cursor c = null;
		String[] columnsToSelect = new String[]{FIELD_ID, FIELD_PHRASE_PHRASE, FIELD_PHRASE_TRANSLATION};
		String groupWhere = FIELD_ID + " = ?";
		// The id is the phrase _id that getPhrases put into the entry.
		String[] groupWhereArgs = new String[]{String.valueOf(entry.getId())};
		try
		{
			c = database.query(TABLE_PHRASES, columnsToSelect, groupWhere, groupWhereArgs, null, null, null);
			if (c != null && c.getCount() > 0)
			{
				c.moveToFirst();
				result.setPhrase(c.getString(1));
				result.setTranslation(c.getString(2));
			}
		}
		catch(Exception ex)
		{
			ErrorLogger.logError("16", ex);
		}
		finally
		{
			if (c != null)
				c.close();
		}
		return result;
	}

	/**
	 * Returns true when at least one words row meets this filter; LIMIT 1 stops at the first
	 * match.
	 */
	public boolean hasTranslatedWords()
	{
		boolean result = false;
		Cursor c = database.rawQuery("SELECT " + FIELD_ID + " FROM " + TABLE_WORDS + " " +
				"WHERE `" + FIELD_TRANSLATION + "` IS NOT NULL OR `" + FIELD_TRANSLATION + "` <> ''" +
				" LIMIT 1", null);
		if (c.getCount() > 0)
		{
			result = true;
		}
		c.close();
		return result;
	}

	/**
	 * Returns true when the words table has any row at all, for example after a load or import.
	 */
	public boolean hasWords()
	{
		boolean result = false;
		Cursor c = database.rawQuery("SELECT " + FIELD_ID + " FROM " + TABLE_WORDS + " LIMIT 1", null);
		if (c.getCount() > 0)
		{
			result = true;
		}
		c.close();
		return result;
	}
	/**
	 * Compiled on the first saveMemoryEntry call and reused afterwards; close() releases it.
	 */
	private SQLiteStatement cachedStatement = null;

	/**
	 * Inserts one memory row: the title goes to word, the author to translation, the file path to
	 * context and the cover path to tag.
	 */
	public void saveMemoryEntry(BookInfo theBook)
	{
		if (cachedStatement == null)
		{
			cachedStatement = database.compileStatement
			(
				"INSERT INTO " + TABLE_MEMORY + " " +
				"(`" + FIELD_WORD + "`, `" + FIELD_TRANSLATION + "`, `" + FIELD_CONTEXT + "`, `" + FIELD_TAG + "`) " +
				"VALUES (?, ?, ?, ?)"
			);
		}
		cachedStatement.bindString(1, theBook.getTitle());
		cachedStatement.bindString(2, theBook.getAuthor());
		// bindString does not take null, so optional values are bound as SQL NULL instead.
		if (theBook.getFilePath() != null)
		{
			cachedStatement.bindString(3, theBook.getFilePath());
		}
		else
		{
			cachedStatement.bindNull(3);
		}
		if (theBook.getCoverPath() != null)
		{
			cachedStatement.bindString(4, theBook.getCoverPath());
		}
		else
		{
			cachedStatement.bindNull(4);
		}
		try
		{
			cachedStatement.execute();
		}
		catch(SQLiteConstraintException e)
		{
			// The unique index on (word, translation) rejects a pair that is already saved; that
			// case is only printed and no row is added.
			e.printStackTrace();
		}
		catch(Exception e)
		{
			ErrorLogger.logError("17", e);
		}
		finally
		{
			// Clearing in finally means a failed execute leaves no old values behind for the next
			// call on the shared statement.
			cachedStatement.clearBindings();
		}
	}

	/**
	 * Ordering choices for getMemoryEntries.
	 */
	public enum SortOrder
	{
		DATE, WORD, RAND
	}

	/**
	 * Returns one map per memory row with the keys id, word, translation and row. The list is
	 * empty when there are no rows or the query fails.
	 */
	public List<Map<String, String>> getMemoryEntries(SortOrder sortOrder)
	{
		ArrayList<Map<String, String>> result = new ArrayList<Map<String, String>>(100);

		Cursor c = null;
		String[] columns = new String[]{FIELD_MEMORY_ID, FIELD_WORD, FIELD_TRANSLATION};
		String sortBy = null;
		// DATE orders by _id, which grows with each insert, so entries come back oldest first.
		// RAND has SQLite reorder the rows on every call.
		if (sortOrder.equals(SortOrder.DATE))
		{
			sortBy = FIELD_MEMORY_ID;
		}
		else if (sortOrder.equals(SortOrder.WORD))
		{
			sortBy = FIELD_WORD;
		}
		else if (sortOrder.equals(SortOrder.RAND))
		{
			sortBy = "RANDOM()";
		}
		try
		{
			c = database.query(TABLE_MEMORY, columns, null, null, null, null, sortBy);
			if (c != null && c.getCount() > 0)
			{
				result = new ArrayList<Map<String, String>>(c.getCount());
				c.moveToFirst();
				Map<String, String> item = null;
				while(!c.isAfterLast())
				{
					item = new HashMap<String, String>();
					item.put("id", String.valueOf(c.getLong(0)));
					item.put("word", c.getString(1));
					// row joins word and translation for display, for example "cat - gato".
					item.put("row", c.getString(1) + " - " + c.getString(2));
					item.put("translation", c.getString(2));
					result.add(item);
					c.moveToNext();
				}
			}
		}
		catch(Exception ex)
		{
			ErrorLogger.logError("18", ex);
		}
		finally
		{
			if (c != null)
				c.close();
		}
		return result;
	}


	/**
	 * Stores one translation for a word at a given part and offset of a book. is_first_translation
	 * is always stored as the text "True".
	 */
	public void saveTranslation(long bookId, String language, String word, String translation, int partNumber, long wordStartOffset, String context) {
		if (insertTranslationStatement == null) {
			insertTranslationStatement = database.compileStatement
					(
							"INSERT INTO " + TABLE_TRANSLATIONS + " " +
									"(`" + FIELD_BOOK_ID + "`, `" + FIELD_LANGUAGE + "`, `" +
									FIELD_WORD + "`, `" + FIELD_TRANSLATION + "`, `" +
									FIELD_PART_NUMBER + "`, `" + FIELD_WORD_OFFSET + "`, `" +
									FIELD_IS_FIRST + "`, `" + FIELD_CONTEXT + "`) " +
									"VALUES (?, ?, ?, ?, ?, ?, ?, ?)"
					);
		}
		// Cleared first because a constraint failure below skips the clear after execute.
		insertTranslationStatement.clearBindings();

		insertTranslationStatement.bindLong(1, bookId);
		insertTranslationStatement.bindString(2, language);
		insertTranslationStatement.bindString(3, word);
		insertTranslationStatement.bindString(4, translation);
		insertTranslationStatement.bindLong(5, partNumber);
		insertTranslationStatement.bindLong(6, wordStartOffset);
		insertTranslationStatement.bindString(7, "True");
		insertTranslationStatement.bindString(8, context);

		try
		{
			insertTranslationStatement.execute();
			insertTranslationStatement.clearBindings();
		}
		catch(SQLiteConstraintException e)
		{
			// a translation for this position is already stored
		}
	}

	/**
	 * Returns the _id of the books row for this file, or null when the file has none.
	 */
	public Long findBookId(String bookFileName) {
		Long result = null;
		Cursor c = null;
		try {
			c = database.query(TABLE_BOOKS, new String[]{
							FIELD_ID},
					FIELD_FILE + " = ?", new String[]{bookFileName},
					null, null, null, "1");

			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				result = c.getLong(0);
			}
		} finally {
			if (c != null)
				c.close();
		}
		return result;
	}

	/**
	 * Compiled per insertBook call and closed again before it returns.
	 */
	private SQLiteStatement insertBookStatement;
	/**
	 * Compiled on the first saveTranslation call and kept until close().
	 */
	private SQLiteStatement insertTranslationStatement;

	/**
	 * Adds a books row and returns its new _id. The file column is unique, so calling this for a
	 * stored file throws SQLiteConstraintException; callers can check with findBookId first.
	 */
	public long insertBook(String bookFileName) {
		if (insertBookStatement == null) {
			insertBookStatement = database.compileStatement
					(
							"INSERT INTO " + TABLE_BOOKS + " " +
									"(`" + FIELD_FILE + "`) " +
									"VALUES (?)"
					);
		}
		insertBookStatement.bindString(1, bookFileName);
		long result = 0;
		try {
			result = insertBookStatement.executeInsert();
		} finally {
			insertBookStatement.clearBindings();
			// The statement is closed and nulled in every case, so each call compiles it anew.
			insertBookStatement.close();
			insertBookStatement = null;
		}
		return result;
	}

	/**
	 * Matches all five columns of the table's unique key, so at most one row can be found; returns
	 * null when none matches.
	 */
	public SavedTranslation findTranslation(long bookId, String language, String word, int partNumber, long wordStartOffset) {
		SavedTranslation result = null;
		Cursor c = null;
		try {
			c = database.query(TABLE_TRANSLATIONS,
					new String[]{FIELD_ID, FIELD_TRANSLATION},
					FIELD_BOOK_ID + " = ? AND " + FIELD_LANGUAGE + " = ? AND " +
							FIELD_WORD + " = ? AND " + FIELD_PART_NUMBER + " = ? AND " +
							FIELD_WORD_OFFSET + " = ?",
					new String[]{String.valueOf(bookId), language, word, String.valueOf(partNumber),
							String.valueOf(wordStartOffset)},
					null, null, null, "1");

			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				result = new SavedTranslation(c.getLong(0), c.getString(1));
			}
		} finally {
			if (c != null)
				c.close();
		}
		return result;
	}

	/**
	 * Returns only the id of the row findTranslation finds, or null.
	 */
	public Long findTranslationId(long bookId, String language, String word, int partNumber, long wordStartOffset) {
		SavedTranslation translation = findTranslation(bookId, language, word, partNumber, wordStartOffset);
		return translation != null ? translation.getId() : null;
	}

	/**
	 * Ignores part and offset and takes the row with the highest _id, which is the one inserted
	 * most recently for this word, book and language.
	 */
	public SavedTranslation findLatestTranslation(long bookId, String language, String word) {
		SavedTranslation result = null;
		Cursor c = null;
		try {
			c = database.query(TABLE_TRANSLATIONS,
					new String[]{FIELD_ID, FIELD_TRANSLATION},
					FIELD_BOOK_ID + " = ? AND " + FIELD_LANGUAGE + " = ? AND " +
							FIELD_WORD + " = ?",
					new String[]{String.valueOf(bookId), language, word},
					null, null, FIELD_ID + " DESC", "1");

			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				result = new SavedTranslation(c.getLong(0), c.getString(1));
			}
		} finally {
			if (c != null)
				c.close();
		}
		return result;
	}

	/**
	 * Deletes the translations row with this _id; an id with no row deletes nothing.
	 */
	public void deleteTranslation(long rowId) {
		String strId = String.valueOf(rowId);
		if (strId != null)
			database.delete(TABLE_TRANSLATIONS, FIELD_ID + " = ?", new String[]{strId});
	}

	/**
	 * Immutable pair of a translations row id and its text. The package-private constructor lets
	 * only code in this package create one.
	 */
	public static class SavedTranslation {
		private final long id;
		private final String translation;

		SavedTranslation(long id, String translation) {
			this.id = id;
			this.translation = translation;
		}

		public long getId() {
			return id;
		}

		public String getTranslation() {
			return translation;
		}
	}

	/**
	 * Opens enbookreader.db at DATABASE_VERSION, creating the schema on first open and updating
	 * older files in place.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		DatabaseHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Runs only for a new database file and creates all six tables with their indexes.
		 */
		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL("CREATE TABLE IF NOT EXISTS `words` (" +
					"`_id` INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"`word` VARCHAR( 100 ) NOT NULL, " +
					"`pron` VARCHAR( 100 ) DEFAULT NULL, " +
					"`know` TINYINT DEFAULT NULL, " +
					"`dont_know` TINYINT DEFAULT NULL, " +
					"`translation` VARCHAR( 255 ) DEFAULT NULL )");
			// This unique index is what makes a repeated word fail in the loaders and the gzip
			// import.
			db.execSQL("CREATE UNIQUE INDEX `word_index` ON words (word)");
			db.execSQL("CREATE TABLE IF NOT EXISTS `phrase_groups` (" +
					"`_id` INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"`regexp` VARCHAR( 255 ) NOT NULL)");
			db.execSQL("CREATE TABLE IF NOT EXISTS `phrases` (" +
					"`_id` INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"`group_id` INTEGER DEFAULT NULL, " +
					"`phrase` VARCHAR( 255 ) NOT NULL, " +
					"`translation` VARCHAR( 255 ) NOT NULL, " +
					"`regexp` VARCHAR( 255 ) NOT NULL, " +
					"`is_regexp` TINYINT NOT NULL )");
			db.execSQL("CREATE INDEX `phrase_index` ON phrases (`group_id`)");
			db.execSQL("CREATE TABLE IF NOT EXISTS `memory` (" +
					"`_id` INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"`word` VARCHAR( 100 ) NOT NULL, " +
					"`transcription` VARCHAR( 100 ), " +
					"`translation` VARCHAR( 255 ) NOT NULL, " +
					"`context` TEXT, " +
					"`tag` VARCHAR( 50 ) )");
			// One memory row per word and translation pair; saveMemoryEntry depends on this to
			// skip duplicates.
			db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `memory_word_index_2` ON memory (word, translation)");
			db.execSQL("CREATE TABLE IF NOT EXISTS `books` (" +
					"`_id` INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"`file` VARCHAR( 255 ) NOT NULL, " +
					"UNIQUE (`" + FIELD_FILE + "`))");
				// The unique key on book, part, offset, word and language matches the five lookup
				// columns of findTranslation and the insert of saveTranslation.
				db.execSQL("CREATE TABLE IF NOT EXISTS `translations` (" +
					"`_id` INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"`book_id` INTEGER NOT NULL, " +
					"`book_part` INTEGER NOT NULL, " +
					"`word_start` INTEGER NOT NULL, " +
					"`language` VARCHAR (10) NOT NULL, " +
					"`translation` VARCHAR (255) NOT NULL, " +
					"`is_first_translation` BOOLEAN NOT NULL, " +
					"`saved` BOOLEAN NOT NULL DEFAULT false, " +
					"`word` VARCHAR (100) NOT NULL, " +
					"`context` VARCHAR (255) NOT NULL, " +
					"FOREIGN KEY (`" + FIELD_BOOK_ID + "`) REFERENCES `" + TABLE_BOOKS + "`" +
					" (`" + FIELD_ID + "`) ON DELETE CASCADE, " +
					"UNIQUE (`" + FIELD_BOOK_ID + "`, `" + FIELD_PART_NUMBER + "`, `" +
					FIELD_WORD_OFFSET + "`, `" + FIELD_WORD + "`, `" +
					FIELD_LANGUAGE + "`))");
		}

		/**
		 * Runs for any stored version below DATABASE_VERSION. Each step checks whether its object
		 * exists, so running it again on a file that already has the objects changes nothing.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			db.execSQL("DROP INDEX IF EXISTS `memory_word_index`");
			db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `memory_word_index_2` ON memory (word, translation)");
			db.execSQL("CREATE TABLE IF NOT EXISTS `books` (" +
					"`_id` INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"`file` VARCHAR( 255 ) NOT NULL, " +
					"UNIQUE (`" + FIELD_FILE + "`))");
			db.execSQL("CREATE TABLE IF NOT EXISTS `translations` (" +
					"`_id` INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"`book_id` INTEGER NOT NULL, " +
					"`book_part` INTEGER NOT NULL, " +
					"`word_start` INTEGER NOT NULL, " +
					"`language` VARCHAR (10) NOT NULL, " +
					"`translation` VARCHAR (255) NOT NULL, " +
					"`is_first_translation` BOOLEAN NOT NULL, " +
					"`saved` BOOLEAN NOT NULL DEFAULT false, " +
					"`word` VARCHAR (100) NOT NULL, " +
					"`context` VARCHAR (255) NOT NULL, " +
					"FOREIGN KEY (`" + FIELD_BOOK_ID + "`) REFERENCES `" + TABLE_BOOKS + "`" +
					" (`" + FIELD_ID + "`) ON DELETE CASCADE, " +
					"UNIQUE (`" + FIELD_BOOK_ID + "`, `" + FIELD_PART_NUMBER + "`, `" +
					FIELD_WORD_OFFSET + "`, `" + FIELD_WORD + "`, `" +
					FIELD_LANGUAGE + "`))");

			// Column names come from the statement even when the table has no rows, so
			// getColumnIndex can detect a missing pron column.
			Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_WORDS + " LIMIT 1", null);
			try {
				if (cursor.getColumnIndex(FIELD_PRON) == -1) {
					db.execSQL("ALTER TABLE " + TABLE_WORDS + " ADD COLUMN `" + FIELD_PRON + "` VARCHAR(100) NULL");
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
	}

	/**
	 * Result of findWord; only translation and pron are set there.
	 */
	public class WordEntry
	{
		private Integer rowId = null;
		private String word = null;
		private String translation = null;
		private String pron = null;

		public String getTranslation()
		{
			return translation;
		}

		public void setTranslation(String translation)
		{
			this.translation = translation;
		}

		public String getPron()
		{
			return pron;
		}

		public void setPron(String pron)
		{
			this.pron = pron;
		}
	}

	/**
	 * Keys of the maps built by parseWordLine and parsePhraseLine.
	 */
	private final static String LANG_DICT_WORD_KEY = "WORD_KEY";
	private final static String LANG_DICT_TRANSLATION_KEY = "TRANSLATION_KEY";
	private final static String LANG_DICT_PRON_KEY = "PRON_KEY";
	private final static String LANG_DICT_PHRASE_ROW_TYPE_KEY = "PHRASE_ROW_TYPE_KEY";
	private final static String LANG_DICT_PHRASE_ROW_TYPE_GROUP = "PHRASE_ROW_TYPE_GROUP";
	private final static String LANG_DICT_PHRASE_ROW_TYPE_PHRASE = "PHRASE_ROW_TYPE_PHRASE";
	private final static String LANG_DICT_PHRASE_PHRASE_KEY = "PHRASE_KEY";
	private final static String LANG_DICT_PHRASE_REGEXP_KEY = "PHRASE_REGEXP_KEY";
	private final static String LANG_DICT_PHRASE_TRANSLATION_KEY = "PHRASE_TRANSLATION_KEY";
	private final static String DATABASE_NAME = "enbookreader.db";
	/**
	 * Raising this number makes the helper run onUpgrade on existing files the next time they are
	 * opened.
	 */
	private final static int DATABASE_VERSION = 5;
	public final static String TABLE_WORDS = "words";
	public final static String TABLE_MEMORY = "memory";
	public final static String TABLE_PHRASE_GROUPS = "phrase_groups";
	public final static String TABLE_PHRASES = "phrases";
	public final static String TABLE_BOOKS = "books";
	public final static String TABLE_TRANSLATIONS = "translations";
	/**
	 * _id is the primary key column in all six tables; FIELD_MEMORY_ID names the same column for
	 * the memory table.
	 */
	private final static String FIELD_ID = "_id";
	private final static String FIELD_WORD = "word";
	private final static String FIELD_TRANSLATION = "translation";
	private final static String FIELD_PRON = "pron";
	private final static String FIELD_PHRASE_GROUP_ID = "group_id";
	private final static String FIELD_PHRASE_GROUPS_REGEXP = "regexp";
	private final static String FIELD_MEMORY_ID = "_id";
	private static final String FIELD_TAG = "tag";
	private static final String FIELD_CONTEXT = "context";
	private final static String FIELD_PHRASE_PHRASE = "phrase";
	/**
	 * The regexp column exists in both phrases and phrase_groups, so this and
	 * FIELD_PHRASE_GROUPS_REGEXP are the same name.
	 */
	private final static String FIELD_PHRASE_REGEXP = "regexp";
	private final static String FIELD_PHRASE_TRANSLATION = "translation";
	private final static String FIELD_PHRASE_IS_REGEXP = "is_regexp";
	private static final String FIELD_BOOK_ID = "book_id";
	private static final String FIELD_FILE = "file";
	private static final String FIELD_PART_NUMBER = "book_part";
	private static final String FIELD_WORD_OFFSET = "word_start";
	private static final String FIELD_LANGUAGE = "language";
	private static final String FIELD_IS_FIRST = "is_first_translation";
}
