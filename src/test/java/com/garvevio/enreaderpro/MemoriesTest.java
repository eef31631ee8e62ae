/*
 * Tests of the memories screen, which lists saved word–translation pairs sorted by word, each row
 * with a checkbox. Each test opens the screen with three saved pairs. It then checks rows by
 * clicking a row's checkbox or its text, or with the select-all and deselect-all menu items, and
 * reads the rows back as "[x] word - translation" strings. actionsEnabled re-prepares the options
 * menu, so the enabled state of the export and delete items can be checked against the current
 * selection. Deleting is followed by an idle, so the reload runs before rows are read.
 */
package com.garvevio.enreaderpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.garvevio.enreaderfree.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class MemoriesTest {

	private static ListView list(MemoriesActivity memories) {
		return (ListView) memories.findViewById(android.R.id.list);
	}

	/**
	 * getChildAt counts only the child views laid out on screen, so a position here matches the
	 * list position only while every row fits, as the three rows in these tests do.
	 */
	private static CheckBox box(MemoriesActivity memories, int position) {
		return (CheckBox) list(memories).getChildAt(position).findViewById(R.id.memo_line_checkbox);
	}

	private static TextView text(MemoriesActivity memories, int position) {
		return (TextView) list(memories).getChildAt(position).findViewById(R.id.memories_line);
	}

	/** The rows shown, each marked "[x]" when checked. */
	private static List<String> shown(MemoriesActivity memories) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list(memories).getChildCount(); i++) {
			// For example, a checked first row reads "[x] book - книга".
			rows.add((box(memories, i).isChecked() ? "[x] " : "[ ] ") + text(memories, i).getText());
		}
		return rows;
	}

	/** Whether the export and delete items are enabled, as the menu is prepared when it opens. */
	private static boolean actionsEnabled(MemoriesActivity memories) {
		// The menu's enabled state is set when the menu is prepared, so it is invalidated and the
		// main looper is idled first; otherwise the items would keep the state from the last
		// preparation.
		memories.invalidateOptionsMenu();
		AppTestSupport.idle();
		boolean enabled = shadowOf(memories).getOptionsMenu().findItem(R.id.export_memories_csv).isEnabled();
		// All six other items must agree with the CSV export item, so the one returned boolean
		// stands for all seven actions.
		for (int id : new int[] {R.id.export_memories_txt, R.id.export_memories_anki, R.id.export_memories_anymemo,
				R.id.export_memories_longoquiz, R.id.export_memories_quizlet, R.id.memories_delete}) {
			assertEquals(enabled, shadowOf(memories).getOptionsMenu().findItem(id).isEnabled());
		}
		return enabled;
	}

	@Test
	public void listShowsSavedWordsSortedAndChecksRows() throws Exception {
		// The arguments are word and translation pairs; rows come back sorted by word, so book is
		// row 0, house row 1 and walk row 2, whatever the order given.
		MemoriesActivity memories = AppTestSupport.openMemories("walk", "идти", "house", "дом", "book", "книга").get();
		assertEquals(List.of("[ ] book - книга", "[ ] house - дом", "[ ] walk - идти"), shown(memories));
		assertFalse(actionsEnabled(memories));

		// Either a row's checkbox or its text toggles the row: here book is checked by its box and
		// walk by its text.
		box(memories, 0).performClick();
		text(memories, 2).performClick();
		assertEquals(List.of("[x] book - книга", "[ ] house - дом", "[x] walk - идти"), shown(memories));
		assertTrue(actionsEnabled(memories));
		// Clicking the same two again unchecks both, so with nothing checked the actions turn off
		// again.
		box(memories, 0).performClick();
		text(memories, 2).performClick();
		assertFalse(actionsEnabled(memories));

		shadowOf(memories).clickMenuItem(R.id.memories_select_all);
		assertEquals(List.of("[x] book - книга", "[x] house - дом", "[x] walk - идти"), shown(memories));
		assertTrue(actionsEnabled(memories));
		shadowOf(memories).clickMenuItem(R.id.memories_deselect_all);
		assertEquals(List.of("[ ] book - книга", "[ ] house - дом", "[ ] walk - идти"), shown(memories));
		assertFalse(actionsEnabled(memories));
	}

	@Test
	public void deleteRemovesCheckedEntriesAndReloads() throws Exception {
		MemoriesActivity memories = AppTestSupport.openMemories("walk", "идти", "house", "дом", "book", "книга").get();
		// Rows 0 and 2 are book and walk; the idle after delete lets the list reload before it is
		// read, leaving only house.
		box(memories, 0).performClick();
		box(memories, 2).performClick();
		shadowOf(memories).clickMenuItem(R.id.memories_delete);
		AppTestSupport.idle();
		assertEquals(List.of("[ ] house - дом"), shown(memories));
	}

	@Test
	public void selectionFollowsPositionsThroughSelectAllAndDelete() throws Exception {
		MemoriesActivity memories = AppTestSupport.openMemories("walk", "идти", "house", "дом", "book", "книга").get();
		// Select all again after one row was unchecked checks it too.
		shadowOf(memories).clickMenuItem(R.id.memories_select_all);
		// Clicking row 1's text unchecks house.
		text(memories, 1).performClick();
		shadowOf(memories).clickMenuItem(R.id.memories_select_all);
		assertEquals(List.of("[x] book - книга", "[x] house - дом", "[x] walk - идти"), shown(memories));
		// Deselect all after one row was unchecked clears the rest.
		box(memories, 0).performClick();
		shadowOf(memories).clickMenuItem(R.id.memories_deselect_all);
		assertEquals(List.of("[ ] book - книга", "[ ] house - дом", "[ ] walk - идти"), shown(memories));
		// After a delete the old position names another entry, so nothing stays checked.
		box(memories, 0).performClick();
		shadowOf(memories).clickMenuItem(R.id.memories_delete);
		AppTestSupport.idle();
		// Only book was checked and deleted; the two rows left are unchecked and the actions are
		// disabled.
		assertEquals(List.of("[ ] house - дом", "[ ] walk - идти"), shown(memories));
		assertFalse(actionsEnabled(memories));
	}
}
