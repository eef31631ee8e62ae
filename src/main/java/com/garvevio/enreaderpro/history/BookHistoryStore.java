/*
 * Keeps reading-history entries in shared JSON storage, ordered from oldest to newest addition.
 * Each public operation loads the whole list through loadAll, changes it in memory and writes it
 * all back through saveAll, so nothing is held between calls. addEntry moves a re-added book to
 * the end, and getRecentEntries reverses the list so the latest book comes first. findEntry
 * matches by full path first and by file name second, in both cases only when the stored size
 * equals the file's current length.
 */
package com.garvevio.enreaderpro.history;

import android.content.Context;

import com.garvevio.enreaderpro.ErrorLogger;
import com.garvevio.enreaderpro.JsonPrefs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookHistoryStore extends JSONArray 
{
	private final Context context;
	
	public BookHistoryStore(Context context)
	{
		this.context = context;
	}
	
	public synchronized void addEntry(BookHistoryEntry aEntry)
	{
		ArrayList<BookHistoryEntry> lEntries = new ArrayList<BookHistoryEntry>();
		
		try 
		{
			// If loading fails the list stays empty, so the save below keeps only aEntry.
			lEntries = loadAll();
		}
		catch (JSONException e) 
		{
			ErrorLogger.logError("36",e);
		}
		
		for(int i=0;i<lEntries.size();i++)
		{
			// Paths are kept unique by this method, so removing the first match and stopping is
			// enough before the entry is added again at the end.
			if(lEntries.get(i).getFile().equals(aEntry.getFile()))
			{
				// we already have an entry let's remove it
				lEntries.remove(i);								
				break;
			}
		}
		
		lEntries.add(aEntry);				
		saveAll(lEntries);				
	}	    
	
	public BookHistoryEntry findEntry(String path)
	{
		BookHistoryEntry lRetEntry = null;
		
		try 
		{
			ArrayList<BookHistoryEntry> lEntries = loadAll();
			
			// File.length() is 0 for a missing file, so a missing file only matches entries stored
			// with size 0.
			File lFile = new File(path);
			
			for(int i=0;i<lEntries.size();i++)
			{
				if(lEntries.get(i).getFile().equals(path) && lEntries.get(i).getSize() == lFile.length())
				{
					lRetEntry = lEntries.get(i);
					break;
				}
			}
			
			if(lRetEntry == null)
			{
				// Fallback for a book whose folder changed: a stored /sd/a.epub of size 1200
				// matches /mnt/b/a.epub if that file is also 1200 bytes.
				for(int i=0;i<lEntries.size();i++)
				{
					if(lEntries.get(i).getFileName().equals(lFile.getName()) && lEntries.get(i).getSize() == lFile.length())
					{
						return lEntries.get(i);
					}
				}
			}
		}
		catch (JSONException e)
		{
			ErrorLogger.logError("37",e);
		}
		
		return lRetEntry;
	}
	
	private synchronized void saveAll(List<BookHistoryEntry> aEntries)
	{
		JSONObject lJsonObj = null;
		// A fresh array is built on every call and replaces the whole stored history.
		JSONArray lJsonArr = new JSONArray();
				
		try 
		{
			for(int i=0;i<aEntries.size();i++)
			{
				 lJsonObj = new JSONObject();
				 lJsonObj.put("FILE", aEntries.get(i).getFile());
	             lJsonObj.put("PAGE", aEntries.get(i).getPage());
	             lJsonObj.put("SIZE", aEntries.get(i).getSize());
	              
	             lJsonArr.put(lJsonObj);
			}
			
			JsonPrefs.saveJsonArray(context, "books_history", "BOOKS_HISTORY", lJsonArr);
		} 
		catch (JSONException e) 
		{
			ErrorLogger.logError("38",e);
		}
	}	    
	
    private ArrayList<BookHistoryEntry> loadAll() throws JSONException 
	{	
		ArrayList<BookHistoryEntry> lBookHist = new ArrayList<BookHistoryEntry>();
		JSONArray lJsonArr = JsonPrefs.loadJsonArray(context, "books_history", "BOOKS_HISTORY");
        for(int i=0;i<lJsonArr.length();i++)
        {        	
        	// Fields are read back as strings and parsed; a missing key throws JSONException to
        	// the caller.
        	lBookHist.add(new BookHistoryEntry(lJsonArr.getJSONObject(i).getString("FILE"),
        			Integer.valueOf(lJsonArr.getJSONObject(i).getString("PAGE")),
        			Integer.valueOf(lJsonArr.getJSONObject(i).getString("SIZE")))
        			 );
        }
        
        return lBookHist;
	}
        
    public ArrayList<BookHistoryEntry> getRecentEntries()
    {
    	ArrayList<BookHistoryEntry> entries = null;
    	
		try 
		{
			entries = loadAll();
		} 
		catch (JSONException e) 
		{
			ErrorLogger.logError("39",e);
			entries = new ArrayList<BookHistoryEntry>();
		}
    	
    	ArrayList<BookHistoryEntry> recentEntries = new ArrayList<BookHistoryEntry>();
    	
    	for(int i=entries.size() - 1; i >= 0; i--)
		{			
			recentEntries.add(entries.get(i));
		}
		
		return recentEntries;
    }
    
    public synchronized void removeEntry(String file)
    {
    	try 
    	{
			ArrayList<BookHistoryEntry> entries = loadAll();
			
			for(int i=0;i<entries.size();i++)
			{
				if(entries.get(i).getFile().equals(file))
				{
					entries.remove(i);								
				}
			}
			
			saveAll(entries);
		}
    	catch (JSONException e) 
		{
			ErrorLogger.logError("40",e);
		}
    }
    
    public synchronized void clear()
    {
    	saveAll(new ArrayList<BookHistoryEntry>(0));
    }
}
