/*
 * Shows the saved memory entries (word and translation) as a checkable list, and exports or
 * deletes the checked ones. Checking a row records its list position in selectedPositions, and
 * getSelectedRows maps those positions back onto the rows list; the options menu enables export
 * and delete only while that set is non-empty. The text exports and the AnkiDroid export run on a
 * worker thread behind progress dialog 102. A Handler then replaces that dialog with result dialog
 * 103. The Quizlet export stores the checked ids in the application and opens the authorization
 * page; when the redirect comes back, onResume trades the code for a token and posts a new set.
 */
package com.garvevio.enreaderpro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.garvevio.enreaderfree.R;
import com.garvevio.enreaderpro.storage.WordStore;
import com.ichi2.anki.api.AddContentApi;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MemoriesActivity extends ListActivity {

    /**
     * Written after every exported record, so each entry lands on its own line in the file.
     */
    final static public String lineSeparator = System.getProperty("line.separator");
    private AppPreferences settings;
    private ListView listView;
    /**
     * Text of dialog 106; onCreateDialog reads it when it builds that dialog, so it must be set
     * before showDialog(106).
     */
    private String message = "";
    /**
     * Entries from the store as maps read by the keys "id", "word", "translation" and "row";
     * selectedPositions holds indexes into this list, so replacing the list changes which entries
     * those indexes point to.
     */
    private List<Map<String,String>> rows = new ArrayList<Map<String,String>>();
    /**
     * Entry whose "id" value the OK button of dialog 101 deletes.
     */
    private Map<String,String> selectedRow = null;
    private SimpleAdapter adapter = null;
    private WordStore memoryStore = null;
    /**
     * Built by onCreateDialog for id 102; the export threads call setProgress on it, so
     * showDialog(102) has to run before they start.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Set by the text export thread and read by the handler on the UI thread; null means the file
     * could not be written.
     */
    private File exportFile = null;
    /**
     * Indexes into rows of the checked entries, shared by the row listeners, menu preparation,
     * getSelectedRows and setAllSelected.
     */
    private Set<Integer> selectedPositions = new HashSet<Integer>();
    /**
     * Export targets; buildExportMessage picks the result text by this value.
     */
    enum ExportFormat {CSV, TXT, ANKI, QUIZLET, ANYMEMO, LINGO_QUIZ}
    /**
     * Text of dialog 103, assigned by a handler just before it calls showDialog(103).
     */
    private String exportMessage = "";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.memories_activity);
        // Runs before settings is assigned; neither loadRows nor the adapter reads settings.
        refreshList();
        settings = ((EnReaderApplication)getApplication()).getPrefs();
        ImageButton menuButton = (ImageButton)findViewById(R.id.menu_button3);
        menuButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openOptionsMenu();
            }
        });
        // The kept ListView lets setAllSelected reach the checkboxes that are on screen.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        listView = (ListView) findViewById(android.R.id.list);
    }

    /**
     * Builds a new adapter over the freshly loaded rows object, because loadRows replaces the
     * field rather than refilling the old list.
     */
    private void refreshList() {
        loadRows();
        adapter = new RowAdapter(getApplicationContext(), rows, R.layout.memories_activity_row, new String[] {"row"}, new int[] {R.id.memories_line});
        setListAdapter(adapter);
    }

    /**
     * Opens the store on first use and reuses it afterwards; replaces rows with the entries sorted
     * by word and returns them. createQuizletSet also calls this from its worker thread.
     */
    private List<Map<String,String>> loadRows()
    {
        if (memoryStore == null) {
            memoryStore = new WordStore(getApplicationContext(), getApplicationContext().getAssets());
        }
        rows = memoryStore.getMemoryEntries(WordStore.SortOrder.WORD);
        return rows;
    }

    /**
     * Binds only the "row" text to memories_line and adds the checkbox handling for each view it
     * hands out.
     */
    private class RowAdapter extends SimpleAdapter
    {
        public RowAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The superclass inflates or reuses the row and fills in the "row" text.
            View row = super.getView(position, convertView, parent);
            final CheckBox checkBox = (CheckBox)row.findViewById(R.id.memo_line_checkbox);
            // The new listener is attached before setChecked, so restoring the state from
            // selectedPositions reports to this position and not to a listener left on a recycled
            // view from another position.
            checkBox.setOnCheckedChangeListener(new RowCheckListener(position));
            checkBox.setChecked(selectedPositions.contains(position));
            TextView textView = (TextView)row.findViewById(R.id.memories_line);
            // The size is stored as text, such as "18", and parsed below; a value that isn't an
            // integer makes Integer.valueOf throw NumberFormatException.
            String textSize = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("bookTextSize", getResources().getString(R.string.setting_default_font_size));
            textView.setTextSize(Integer.valueOf(textSize));
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the text toggles the box, which fires the RowCheckListener and
                    // updates selectedPositions.
                    checkBox.setChecked(!checkBox.isChecked());
                }
            });
            return row;
        }

    }

    /**
     * Keeps the selection set in step with one row's checkbox, using the position fixed when
     * getView created it.
     */
    private class RowCheckListener implements CompoundButton.OnCheckedChangeListener
    {
        private final int position;

        public RowCheckListener(int position) {
            this.position = position;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                selectedPositions.add(position);
            } else {
                // Set has no remove(int), so the position is boxed and removed as a value.
                selectedPositions.remove(position);
            }
        }
    }

    /**
     * Deletes each id from the store, then reloads the list; selectedPositions is left unchanged,
     * so callers clear it themselves.
     */
    private void deleteRows(Collection<Integer> ids) {
        for (int id: ids) memoryStore.deleteMemoryEntry(id);
        refreshList();
    }

    /**
     * Builds dialogs 101 to 106 and returns null for any other id. Each button calls removeDialog
     * rather than dismiss, so the next showDialog call rebuilds the dialog and picks up the
     * current message fields.
     */
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        AlertDialog.Builder builder = null;
        switch(id) {
            case 101:
                builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.dialog_remove_confirm))
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeDialog(id);
                        deleteRows(Arrays.asList(Integer.valueOf(selectedRow.get("id"))));
                        memoryStore.deleteMemoryEntry(Integer.valueOf(selectedRow.get("id")));
                        refreshList();
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeDialog(id);
                    }
                });
                dialog = builder.create();
                break;
            case 102:
                // Kept in a field so the export threads can report progress on it.
                progressDialog = new ProgressDialog(this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // It can't be cancelled; only the export handlers remove it, after the worker
                // finishes.
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getResources().getText(R.string.dialog_wait));
                progressDialog.setProgress(0);
                dialog = progressDialog;
                break;
            case 103:
                builder = new AlertDialog.Builder(this);
                // exportMessage is read only at creation, which is why the OK button removes the
                // dialog instead of keeping it for reuse.
                builder.setMessage(exportMessage)
                        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                removeDialog(id);
                            }
                        });
                dialog = builder.create();
                break;
            case 104:
                //* Alert dialog if Anki is not installed
                builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.dialog_need_install_anki))
                        .setPositiveButton(R.string.button_dialog_install_anki, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                removeDialog(id);
                                // Sends the user to the store page for the AnkiDroid package
                                // through openUrl.
                                openUrl("market://details?id=com.ichi2.anki");
                            }
                        })
                        .setCancelable(true)
                        .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                removeDialog(id);
                            }
                        });
                dialog = builder.create();
                break;
            case 105:
                //* Alert dialog if the installed Anki provides no API
                builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.dialog_anki_no_api))
                        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                removeDialog(id);
                            }
                        })
                        .setCancelable(true);
                dialog = builder.create();
                break;
            case 106:
                //* Alert dialog to show a message
                builder = new AlertDialog.Builder(this);
                // Shows whatever showMessage last stored, such as a Quizlet result.
                builder.setMessage(message)
                        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                removeDialog(id);
                            }
                        });
                dialog = builder.create();
                break;
            default:
                dialog = null;
        }

        return dialog;
    }

    /**
     * Opens the url in whatever app handles ACTION_VIEW; it is used for both the store page and
     * the Quizlet authorization page.
     */
    private void openUrl(String url) {
        startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), 101);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        LanguageOption l = settings.getLanguage();
        // Applies the saved language before inflating, so the menu titles come out in that locale.
        if (l != null) applyLocale(getApplicationContext(), l.getLocale());
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.options_menu_memories, menu);
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        // One or more checked rows enables every export item and delete; select all and deselect
        // all stay as they are.
        boolean isSelected = !selectedPositions.isEmpty();
        menu.findItem(R.id.export_memories_csv).setEnabled(isSelected);
        menu.findItem(R.id.export_memories_txt).setEnabled(isSelected);
        menu.findItem(R.id.export_memories_anki).setEnabled(isSelected);
        menu.findItem(R.id.export_memories_anymemo).setEnabled(isSelected);
        menu.findItem(R.id.export_memories_longoquiz).setEnabled(isSelected);
        menu.findItem(R.id.export_memories_quizlet).setEnabled(isSelected);
        menu.findItem(R.id.memories_delete).setEnabled(isSelected);
        return super.onPrepareOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch returns the superclass result after doing its own work.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return super.onOptionsItemSelected(item);
            case R.id.memories_select_all:
                setAllSelected(true);
                return super.onOptionsItemSelected(item);
            case R.id.memories_deselect_all:
                setAllSelected(false);
                return super.onOptionsItemSelected(item);
            case R.id.export_memories_anki:
                // Three checks run in order: the package is installed, else dialog 104; the API is
                // available, else dialog 105; the permission is granted, else it is requested and
                // the export goes on in onRequestPermissionsResult.
                if (!isPackageInstalled("com.ichi2.anki")) {
                    showDialog(104);
                } else {
                    if (AddContentApi.getAnkiDroidPackageName(getApplicationContext()) == null) {
                        showDialog(105);
                    } else {
                        String permission = AddContentApi.checkRequiredPermission(this);
                        // When the API names no required permission, the read/write database
                        // permission is checked anyway.
                        if (permission == null) permission = "com.ichi2.anki.permission.READ_WRITE_DATABASE";
                        if (permission != null) {
                            int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
                            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                                // Request code 0 is the code onRequestPermissionsResult checks
                                // before it starts the export.
                                ActivityCompat.requestPermissions(this, new String[]{permission}, 0);
                                return super.onOptionsItemSelected(item);
                            }
                        }
                        exportToAnki();
                    }
                }
                return super.onOptionsItemSelected(item);
            case R.id.export_memories_anymemo:
                // AnyMemo file: comma-separated, with each field in quotes.
                exportMemories(ExportFormat.ANYMEMO, "englishreader_to_anymemo", "csv", ",", true);
                return super.onOptionsItemSelected(item);
            case R.id.export_memories_longoquiz:
                // Tab-separated fields without quotes.
                exportMemories(ExportFormat.LINGO_QUIZ, "englishreader_to_lingoquiz", "csv", "\t", false);
                return super.onOptionsItemSelected(item);
            case R.id.export_memories_txt:
                // TXT writes each entry's "row" text unchanged, so the separator and quote flag
                // are not used.
                exportMemories(ExportFormat.TXT, "englishreader_memories", "txt", ",", false);
                return super.onOptionsItemSelected(item);
            case R.id.export_memories_csv:
                // Shares its base name with TXT; only the extension keeps the two files apart.
                exportMemories(ExportFormat.CSV, "englishreader_memories", "csv", ",", true);
                return super.onOptionsItemSelected(item);
            case R.id.export_memories_quizlet:
                // The checked ids wait in the application until the authorization redirect
                // comes back to onResume.
                Set<Long> quizletIds = new HashSet<Long>();
                // Stored as Long because createQuizletSet compares them with Long.valueOf of each
                // row's id.
                for (Map<String,String> row: getSelectedRows()) quizletIds.add(Long.valueOf(row.get("id")));
                ((EnReaderApplication)getApplication()).setQuizletExportIds(quizletIds);
                // The redirect_uri host is what onResume matches on return, and
                // requestQuizletToken sends the same redirect_uri again.
                openUrl("https://quizlet.com/authorize?response_type=code&client_id=QUIZLET_CLIENT_ID&scope=write_set&state=export&redirect_uri=englishbooksreader://quizlet_after_auth");
                return super.onOptionsItemSelected(item);
            case R.id.memories_delete:
                // The ids are collected before the selection is cleared, because getSelectedRows
                // reads selectedPositions.
                List<Map<String,String>> selected = getSelectedRows();
                List<Integer>ids = new ArrayList<Integer>();
                for (Map<String,String> row: selected) ids.add(Integer.valueOf(row.get("id")));
                // Clearing first keeps old indexes from pointing at different entries once the
                // deletion shifts the reloaded list.
                setAllSelected(false);
                deleteRows(ids);
                return super.onOptionsItemSelected(item);
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Runs the token exchange and set creation off the UI thread. The Handler is created when the
     * Runnable is built on the calling thread, so handleMessage and showMessage run there and can
     * show the dialog.
     */
    private void exportToQuizlet(final String code, final Set<Long> ids)
    {
        Thread thread = new Thread(new Runnable(){
            private Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    showMessage((String)msg.obj);
                }
            };

            @Override
            public void run()
            {
                Message msg = new Message();

                try
                {
                    TokenResult tr = requestQuizletToken(code);
                    if (tr == null || tr.accessToken == null) {
                        // Codes: 3 means no token, 2 means no set, 0 means success and 4 means an
                        // exception; the handler shows only obj, whatever the code.
                        msg.what = 3;
                        // Prefers the server's error_description, then its error, then the generic
                        // failure text.
                        if (tr != null && tr.errorDescription != null) msg.obj = tr.errorDescription;
                        else if (tr != null && tr.error != null) msg.obj = tr.error;
                        else msg.obj = getResources().getString(R.string.dialog_quizlet_export_failed);
                    } else {
                        SetResult sr = createQuizletSet(tr.accessToken, "English Books Reader", ids);
                        if (sr == null || sr.setId == null) {
                            msg.what = 2;
                            if (sr != null && sr.errorDescription != null) msg.obj = sr.errorDescription;
                            else if (sr != null && sr.error != null) msg.obj = sr.error;
                            else msg.obj = getResources().getString(R.string.dialog_quizlet_export_failed);
                        } else {
                            msg.what = 0;
                            // The count text comes before the localized sentence, e.g. "12"
                            // followed by the done text.
                            msg.obj = sr.termCount + getResources().getString(R.string.dialog_quizlet_export_done);
                        }
                    }
                } catch (IOException e) {
                    msg.what = 4;
                    msg.obj = getResources().getString(R.string.dialog_quizlet_export_failed);
                    e.printStackTrace();
                } catch (JSONException e) {
                    msg.what = 4;
                    msg.obj = getResources().getString(R.string.dialog_quizlet_export_failed);
                    e.printStackTrace();
                }
                // Sent on every path, so the user always gets a result dialog.
                handler.sendMessage(msg);
            }
        });
        thread.start();
    }

    /**
     * Stores the text before showDialog(106), since that dialog reads message when it is built and
     * is rebuilt each time.
     */
    private void showMessage(String msg) {
        message  = msg;
        showDialog(106);
    }

    /**
     * Fields parsed from the set-creation response; any of them is null when its key was absent,
     * and a null setId counts as failure.
     */
    private class SetResult
    {
        final String setId;
        final String error;
        final String errorDescription;
        final String termCount;

        SetResult(String setId, String termCount, String error, String errorDescription)
        {
            this.error = error;
            this.errorDescription = errorDescription;
            this.setId = setId;
            this.termCount = termCount;
        }
    }

    /**
     * @param accessToken Quizlet access token
     * @param title Quizlet Set title
     * @param ids ids of the memory entries to put into the set
     */
    private SetResult createQuizletSet(String accessToken, String title, Collection<Long> ids) throws IOException, JSONException
    {
        // Without a dictionary language the set can't be made; the caller reports the failure.
        if (settings.getLanguage() == null) return null;
        // Posts a form to the sets endpoint with the token as a Bearer header; it returns null on
        // any status other than 201, and the caller then shows the generic failure text.
        URL url = new URL("https://api.quizlet.com/2.0/sets");
        URLConnection conn = url.openConnection();

        conn.setReadTimeout(10000 /* milliseconds */);
        conn.setConnectTimeout(15000 /* milliseconds */);
        // Needed so the request body can be written through getOutputStream.
        conn.setDoOutput(true);
        conn.addRequestProperty("Authorization", "Bearer " + accessToken);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

        // The URL is https, so the connection is an HttpsURLConnection, which provides
        // setRequestMethod and getResponseCode.
        final HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
        httpsConn.setRequestMethod("POST");

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("title", title));
        params.add(new BasicNameValuePair("lang_terms", "en"));
        // Terms are always sent as English; definitions use the code of the language chosen in the
        // settings.
        params.add(new BasicNameValuePair("lang_definitions", settings.getLanguage().getCode()));
        params.add(new BasicNameValuePair("visibility", "only_me"));
        // Reloads the entries and matches them by id rather than by position, because the list may
        // have changed between the authorization request and this call.
        List<Map<String,String>> rows = loadRows();
        for (Map<String,String> row: rows) {
            if (ids.contains(Long.valueOf(row.get("id")))) {
                // Added in pairs, so the nth term and the nth definition come from the same entry.
                params.add(new BasicNameValuePair("terms[]", row.get("word")));
                params.add(new BasicNameValuePair("definitions[]", row.get("translation")));
            }
        }

        OutputStream os = httpsConn.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
        writer.write(buildQueryString(params));

        writer.flush();
        writer.close();
        os.close();


        httpsConn.connect();

        int responseCode = -1;
        if (httpsConn != null) {
            responseCode = httpsConn.getResponseCode();
        }
        // The error body is not read, so a refused request gives null rather than a SetResult with
        // the error fields filled in.
        if (responseCode != HttpsURLConnection.HTTP_CREATED) return null;

        // The response body is joined into one string and parsed for set_id and term_count.
        String data = this.readStream(httpsConn.getInputStream());
        SetResult result = this.parseSetResponse(data);

        return result;
    }

    // on return from the Quizlet auth page through the redirect uri
    public void onResume()
    {
        super.onResume();
        // Acts only when the intent's data has the redirect host, a code query parameter, and ids
        // stored by the menu action.
        if (getIntent().getData() != null && Uri.parse("englishbooksreader://quizlet_after_auth").getHost().equals(getIntent().getData().getHost())
                && getIntent().getData().getQueryParameterNames().contains("code")
                && ((EnReaderApplication)getApplication()).getQuizletExportIds() != null)
        {
            exportToQuizlet(getIntent().getData().getQueryParameter("code"), ((EnReaderApplication)getApplication()).getQuizletExportIds());
        }
    }

    /**
     * Fields parsed from the token response; accessToken is null when the exchange failed.
     */
    private class TokenResult
    {
        final String accessToken;
        final String userId;
        final String error;
        final String errorDescription;

        TokenResult(String accessToken, String userId, String error, String errorDescription) {
            this.error = error;
            this.errorDescription = errorDescription;
            this.accessToken = accessToken;
            this.userId = userId;
        }
    }

    /**
     * Exchanges the authorization code for an access token with the authorization_code grant,
     * sending the client credentials as a Basic header.
     */
    @SuppressWarnings("deprecation")
    private TokenResult requestQuizletToken(String code) throws IOException, JSONException
    {
        URL url = new URL("https://api.quizlet.com/oauth/token");
        URLConnection conn = url.openConnection();

        conn.setReadTimeout(10000 /* milliseconds */);
        conn.setConnectTimeout(15000 /* milliseconds */);
        ((HttpsURLConnection)conn).setRequestMethod("POST");
        conn.setDoInput(true);
        conn.setDoOutput(true);
        // NO_WRAP keeps the Base64 text on one line, which a header value needs.
        conn.addRequestProperty("Authorization", "Basic " + android.util.Base64.encodeToString("QUIZLET_CLIENT_ID:QUIZLET_CLIENT_SECRET".getBytes("UTF-8"), android.util.Base64.NO_WRAP));
        conn.addRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("grant_type", "authorization_code"));
        params.add(new BasicNameValuePair("code", code));
        // Must match the redirect_uri used in the authorization request opened from the menu.
        params.add(new BasicNameValuePair("redirect_uri", "englishbooksreader://quizlet_after_auth"));

        OutputStream os = conn.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
        writer.write(buildQueryString(params));

        writer.flush();
        writer.close();
        os.close();


        conn.connect();

        int responseCode = -1;
        if (conn != null) {
            responseCode = ((HttpsURLConnection)conn).getResponseCode();
        }
        // Any status other than 200 gives null, and exportToQuizlet then shows the generic failure
        // text.
        if (responseCode != HttpsURLConnection.HTTP_OK) {
            return null;
        }
        String data = this.readStream(conn.getInputStream());
        TokenResult result = this.parseTokenResponse(data);

        return result;
    }

    /**
     * Joins URL-encoded name=value pairs with "&"; for example, ("title","My set") and
     * ("terms[]","a&b") become "title=My+set&terms%5B%5D=a%26b". URLEncoder throws
     * NullPointerException on a null value, such as a missing translation.
     */
    private String buildQueryString(List<NameValuePair> params) throws UnsupportedEncodingException
    {
        boolean first = true;
        StringBuilder builder = new StringBuilder();
        for (NameValuePair param: params) {
            if (first) {
                first = false;
            } else {
                builder.append("&");
            }
            builder.append(URLEncoder.encode(param.getName(), "UTF-8"));
            builder.append("=");
            builder.append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        return builder.toString();
    }

    /**
     * Joins the lines without their breaks, which is enough for the single JSON object parsed
     * next.
     */
    private String readStream(InputStream inputStream) throws IOException
    {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder builder = new StringBuilder();
        String line;
        while ((line = bufferedReader.readLine()) != null) {
            builder.append(line);
        }
        return builder.toString();
    }

    /**
     * A key that is absent leaves its field null; getString turns numbers into text, so a numeric
     * user_id still comes back as a String.
     */
    private TokenResult parseTokenResponse(String result) throws JSONException
    {
        String accessToken = null, userId = null, error = null, errorDescription = null;
        JSONObject jObject = new JSONObject(result);
        if (jObject.has("access_token")) accessToken = jObject.getString("access_token");
        if (jObject.has("user_id")) userId = jObject.getString("user_id");
        if (jObject.has("error")) error = jObject.getString("error");
        if (jObject.has("error_description")) errorDescription = jObject.getString("error_description");

        return new TokenResult(accessToken, userId, error, errorDescription);
    }

    /**
     * term_count normally arrives as a number, and getString turns 12 into "12" for the success
     * message.
     */
    private SetResult parseSetResponse(String result) throws JSONException
    {
        String setId = null, termCount = null, error = null, errorDescription = null;
        JSONObject jObject = new JSONObject(result);
        if (jObject.has("set_id")) setId = jObject.getString("set_id");
        if (jObject.has("term_count")) termCount = jObject.getString("term_count");
        if (jObject.has("error")) error = jObject.getString("error");
        if (jObject.has("error_description")) errorDescription = jObject.getString("error_description");

        return new SetResult(setId, termCount, error, errorDescription);
    }

    /**
     * True when the package manager has information for the name; NameNotFoundException means the
     * package is not installed.
     */
    private boolean isPackageInstalled(String packagename) {
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Adds one note per checked row to a deck and model, finding or creating each by name. The
     * handler always receives message 0 through the finally block, even if the API throws, so the
     * progress dialog is always removed. For ANKI, buildExportMessage takes its default branch and
     * never reads exportFile.
     */
    private void exportToAnki()
    {
        showDialog(102); // progress dialog is removed by the handler when the export is done
        Thread thread = new Thread(new Runnable() {
            private Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 0) {
                        removeDialog(102);
                        exportMessage = buildExportMessage(ExportFormat.ANKI, exportFile);
                        showDialog(103);
                    }
                }
            };

            @Override
            public void run() {
                try {
                    List<Map<String,String>> rows = getSelectedRows();
                    if (AddContentApi.getAnkiDroidPackageName(getApplicationContext()) != null) {
                        AddContentApi api = new AddContentApi(getApplicationContext());
                        // Reuses the deck when it already exists, so repeated exports add to the
                        // same deck.
                        Long deckId = api.findDeckIdByName("English Books Reader");
                        if (deckId == null) deckId = api.addNewDeck("English Books Reader");
                        String packageName = getPackageName();
                        // The model is looked up by this app's package name and is created as a
                        // basic model if none is found.
                        Long modelId = api.findModelIdByName(packageName, 2);
                        if (modelId == null) modelId = api.addNewBasicModel(packageName);
                        int i = 0;
                        for (Map<String, String> row : rows) {
                            i++;
                            // The word goes in the first field and the translation in the second,
                            // with an empty tag string.
                            api.addNote(modelId, deckId, new String[]{row.get("word"), row.get("translation")}, "");
                            progressDialog.setProgress((int) Math.floor((0.0f + i) / rows.size()));
                        }
                    }
                } finally {
                    // In finally, so the UI is told the work ended even when the Anki calls fail.
                    handler.sendEmptyMessage(0);
                }
            }
        });
        thread.start();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 0 with a granted first result starts the export; any other outcome
        // shows the denial toast.
        if (requestCode == 0 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            exportToAnki();
        } else {
            Toast.makeText(this, R.string.toast_permission_denied, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the process default locale and pushes it into the given context's resources, so strings
     * loaded afterwards come from that locale.
     */
    public static void applyLocale(Context context, Locale locale)
    {
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

    /** Export to text based formats
     *
     * @param format one of CSV, TXT, ANYMEMO, LINGO_QUIZ
     * @param fileName without extension
     * @param extension without dot
     * @param separator a character used as a separator between record fields
     * @param quoteFields if true, surrounds every value by quote symbols
     */
    private void exportMemories(final ExportFormat format, final String fileName, final String extension,
                                final String separator, final boolean quoteFields)
    {
        // Created first so that progressDialog exists before the worker thread calls setProgress
        // on it.
        showDialog(102);
        Thread thread = new Thread(new Runnable() {
            private Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 0) {
                        removeDialog(102);
                        // exportFile is null when the file could not be written.
                        exportMessage = (exportFile != null) ? buildExportMessage(format, exportFile) : getResources().getString(R.string.dialog_export_failed);
                        showDialog(103);
                    }
                }
            };

            @Override
            public void run() {
                WordStore memories = null;
                BufferedWriter out = null;
                try {
                    // The worker opens its own store instance, and the finally block closes it.
                    memories = new WordStore(getApplicationContext(), getApplicationContext().getAssets(), null);
                    File downloadDir = null;
                    // Writes to the external storage root when it is mounted; otherwise it uses
                    // the app's private directory and gives up if that can't be written.
                    if (isExternalStorageMounted()) {
                        downloadDir = Environment.getExternalStorageDirectory();
                    } else {
                        downloadDir = getApplicationContext().getDir("EnglishReader", MODE_PRIVATE);
                        if (!downloadDir.canWrite()) {
                            // Caught below and logged; the result dialog tells of the failure.
                            throw new FileNotFoundException();
                        }
                        downloadDir = new File(downloadDir.getPath());
                    }

                    // For example, "englishreader_memories" with "csv" gives
                    // englishreader_memories.csv in that directory; FileWriter replaces any
                    // earlier export of the same name.
                    exportFile = new File(downloadDir, fileName + "." + extension);

                    FileWriter fw = new FileWriter(exportFile);
                    out = new BufferedWriter(fw);
                    List<Map<String, String>> rows = getSelectedRows();
                    int i = 0;
                    for (Map<String, String> row : rows) {
                        i++;
                        if (extension.equals("txt")) {
                            out.write(row.get("row"));
                        } else {
                            // Word and translation are joined with " - " so that formatCsvLine can
                            // split them again at the first " - ".
                            out.write(formatCsvLine(row.get("word") + " - " + row.get("translation"), separator, quoteFields));
                        }
                        out.write(lineSeparator);
                        // A percentage of the rows written; for example, the third of four rows
                        // gives 3 * 100 / 4 = 75.
                        progressDialog.setProgress(i * 100 / rows.size());
                    }
                    try {
                        out.close();
                    } catch (IOException ioe) {
                        ErrorLogger.logError("61", ioe);
                        // A failed close marks the export as failed, so the handler shows the
                        // failure text instead of a path.
                        exportFile = null;
                    }
                    memories.close();
                } catch (Exception e) {
                    // Catches every failure, including the FileNotFoundException thrown for an
                    // unwritable directory, and marks the export as failed.
                    ErrorLogger.logError("62", e);
                    exportFile = null;
                } finally {
                    if (memories != null) memories.close();
                    memories = null;
                    if (out != null) try {
                        out.close();
                        out = null;
                    } catch (IOException ioe) {
                        ErrorLogger.logError("63", ioe);
                    }
                    // Always sent, so the progress dialog is removed and a result dialog appears.
                    handler.sendEmptyMessage(0);
                }
            }
        });
        thread.start();
    }

    /**
     * CSV and TXT share one text, while ANYMEMO and LINGO_QUIZ have their own; each formats in the
     * file path. Any other format gets a fixed text and never reads the file, so the file may be
     * null then.
     */
    private String buildExportMessage(ExportFormat format, File exportFile)
    {
        String message = null;
        switch (format) {
            case CSV:
                message = String.format(getResources().getString(R.string.dialog_export_done), exportFile.getPath());
                break;
            case TXT:
                message = String.format(getResources().getString(R.string.dialog_export_done), exportFile.getPath());
                break;
            case ANYMEMO:
                message = String.format(getResources().getString(R.string.dialog_anymemo_export_done), exportFile.getPath());
                break;
            case LINGO_QUIZ:
                message = String.format(getResources().getString(R.string.dialog_lingoquiz_export_done), exportFile.getPath());
                break;
            default:
                message = getResources().getString(R.string.dialog_export_default_done);
        }

        return message;
    }

    /**
     * @return true if external mounted
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * @param line String formatted as "English - Translation"
     * @return String formatted in CSV format with given separator
     */
    private static String formatCsvLine(String line, String separator, boolean quoteFields) {
        // Splits at the first " - ", doubles each quote inside the fields and joins them with the
        // separator. For example, say "hi" - greet with a comma and quoting becomes "say
        // ""hi""","greet". Quotes are doubled even when quoteFields is false, and a line without "
        // - " makes substring throw StringIndexOutOfBoundsException.
        StringBuilder builder = new StringBuilder(500);
        String word = line.substring(0, line.indexOf(" - "));
        // Adding 3 skips the " - " between the two parts.
        String translation = line.substring(word.length() + 3);
        if (quoteFields) builder.append("\"");
        builder.append(word.replace("\"", "\"\""));
        if (quoteFields) builder.append("\"");
        builder.append(separator);
        if (quoteFields) builder.append("\"");
        builder.append(translation.replace("\"", "\"\""));
        if (quoteFields) builder.append("\"");
        return builder.toString();
    }

    /**
     * The order is that of the HashSet's iteration, not the on-screen order; the field is named
     * this.rows because the local list shadows it.
     */
    private List<Map<String,String>> getSelectedRows()
    {
        List<Map<String,String>> rows = new ArrayList<Map<String,String>>();
        // Each position has to be a valid index into the current rows.
        for (int i: selectedPositions) rows.add(this.rows.get(i));

        return rows;
    }

    private void setAllSelected(boolean selected) {
        // Returns early when every row is already checked, or none is, so the loops below are
        // skipped.
        if (selected && selectedPositions.size() == rows.size() || !selected && selectedPositions.isEmpty()) return;
        if (selected) {
            for (int i = 0; i < rows.size(); i++)
                selectedPositions.add(i);
        } else selectedPositions.clear();
        // Only the rows currently on screen have child views; rows scrolled off get their state
        // from selectedPositions the next time getView binds them.
        for (int i = 0; i < listView.getChildCount(); i++) {
            CheckBox checkBox = (CheckBox) listView.getChildAt(i).findViewById(R.id.memo_line_checkbox);
            // This fires each row's listener, which adds or removes a position that is already in
            // that state.
            checkBox.setChecked(selected);
        }
    }
}
