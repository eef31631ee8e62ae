/*
 * Sends phrases to the Google Translate v2 web API in batches and returns original and translated
 * pairs. translate stores the listener and calls fetchTranslations, which URL-encodes each phrase,
 * packs phrases as q parameters into batches of at most 5 KB, sends each batch through sendRequest
 * and parses the JSON reply. After every batch the listener gets the whole list gathered so far.
 * Network failures surface as IOException and end in onError.
 */
package com.garvevio.enreaderpro.translate;

import com.garvevio.enreaderpro.ErrorLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class GoogleTranslator {

	private TranslationListener listener = null;

	/**
	 * The listener field must be set before fetchTranslations runs, because results and encoding
	 * errors are reported through it.
	 */
	public void translate(String[] strToTranslate, String fromLang, String toLang, final TranslationListener listener)
	{
		try 
		{
			this.listener = listener;
			fetchTranslations(strToTranslate, fromLang, toLang);
			
		} 
		catch (IOException e) 
		{			
			ErrorLogger.logError("29",e);
			listener.onError();
		}
	}
		
	public List<TranslationResult> fetchTranslations(String[] strToTranslate, String fromLang, String toLang) throws IOException
    {     
        ArrayList<TranslationResult> translations = new ArrayList<TranslationResult>(strToTranslate.length); 
        String queryParams = "";
        
        try 
        {
			// An empty array sends nothing and returns an empty list.
			if(strToTranslate.length > 0)
			{
				String apiKey = "YOUR_API_KEY";
				
			    // Shared by every batch; each request is this header followed by that batch's &q=
			    // parameters.
			    final String queryHeader = "key=" + apiKey + "&source=" + fromLang + "&target=" + toLang;
			    
			    for(int i=0;i<strToTranslate.length;i++)
		        {
			        String jsonResponse = null;
			        String enc = URLEncoder.encode(strToTranslate[i], "UTF-8");
			        		        
		        	if(("&q=" + enc).getBytes("UTF-8").length > (5 * 1024)) // 5KB
		        	{
		        		// A single phrase over the limit can't be sent; stop here
		        		return translations;
		        	}
		        	else if(queryParams.getBytes("UTF-8").length + ("&q=" + enc).getBytes("UTF-8").length > (5 * 1024)) // 5KB
		        	{
		        		// Adding this phrase would go past 5 KB, so the queued batch is sent first
		        		// and i-- makes the loop take the same phrase again into an empty batch;
		        		// for example, with 4.9 KB queued and a 0.3 KB phrase, the 4.9 KB goes out
		        		// first.
		        		jsonResponse = sendRequest(queryHeader + queryParams);	        		
		        		queryParams = "";		        		
		        		i--;
		        	}
		        	else 
		        	{
		        		queryParams += "&q=" + enc;
		        		
		        		// The last phrase always closes a batch, so whatever is still queued is
		        		// sent here.
		        		if(i == strToTranslate.length - 1)
		        		{
		        			jsonResponse = sendRequest(queryHeader + queryParams);
		        		}
		        	}
		            
		        	if(jsonResponse != null)
		        	{
		        		JSONObject root = (JSONObject) JSONValue.parse(jsonResponse);
		        		JSONObject data = (JSONObject)root.get("data");
		        		JSONArray transes = (JSONArray)data.get("translations");
		        		for (JSONObject trans : (Iterable<JSONObject>) transes) 
		        		{
		        			TranslationResult transRes = new TranslationResult();
		        			// Replies list translations in request order, so the count of results
		        			// so far is the index of the phrase each one belongs to.
		        			transRes.setOriginal(strToTranslate[translations.size()]);		        			
		        			transRes.setTranslated(String.valueOf(trans.get("translatedText")));
		        			translations.add(transRes);
		        		}
		        		
		        		// Passes the cumulative list, not just this batch.
		        		listener.onResult(translations);
		        	}
		        }
			    
			    return translations;
			}
        }
        catch (UnsupportedEncodingException e) 
        {        	
        	ErrorLogger.logError("30",e);
			listener.onError();
        }                             
        
        return translations;
    }

   
    private String sendRequest(String query) throws IOException {
        URL url = null;
        URLConnection conn = null;
        OutputStreamWriter wr = null;
        InputStreamReader isr = null;
        BufferedReader rd = null;
        StringBuffer sb = null;
        String line = null;
        // Send data
        try 
        {
	        url = new URL("https://www.googleapis.com/language/translate/v2");
	        conn = url.openConnection();
	        	
	        // With doOutput set, the query goes out as a POST body; the override header asks the
	        // API to handle the POST as a GET.
	        conn.setRequestProperty("X-HTTP-Method-Override", "GET");
	        
	        conn.setDoOutput(true);
	        wr = new OutputStreamWriter(conn.getOutputStream());
	        wr.write(query);
	        wr.flush();
	
	        // Get the response
	        sb = new StringBuffer();
	        isr = new InputStreamReader(conn.getInputStream(),"UTF-8");
	        rd = new BufferedReader(isr);
	        
	        // readLine drops line breaks, so the reply is joined without them before it is parsed
	        // as JSON.
	        while ((line = rd.readLine()) != null) 
	        {
	            sb.append(line);
	        }                         
        }
        catch (MalformedURLException ex) {
        	ErrorLogger.logError("31",ex);
        	// Both failures are logged and rethrown as a bare IOException, so callers see no cause
        	// or message.
        	throw new IOException();
        } catch (IOException ex) {
        	ErrorLogger.logError("32",ex);
        	throw new IOException();
        }finally {
            // Each stream is closed on its own, so a failing close is logged without skipping the
            // others.
            if (wr != null) {
                try {
                    wr.close();
                } catch (IOException ex) {
                	ErrorLogger.logError("33",ex);
                }
            }
            if (rd != null) {
                try {
                    rd.close();
                }
                catch (IOException ex) {
                	ErrorLogger.logError("34",ex);
                }
            }
            if (isr != null) {
                try {
                    isr.close();
                }
                catch (IOException ex) {
                	ErrorLogger.logError("35",ex);
                }
            }
        }

        return sb.toString();
    }

    public interface TranslationListener
    {
    	public void onResult(ArrayList<TranslationResult> aResults);
    	public void onError();
    }
}
