/*
 * Unit-level tests of the book layer without the UI: BookReader pagination and repagination,
 * BookHistoryStore ordering and matching, format choice by BookFile.open and
 * BookReader.isSupportedFile, and fb2 decoding. Files come from the file, write, story, epub and
 * fb2 helpers in BookOpenTest. allPages joins every page's text, so one comparison shows the pages
 * neither drop nor repeat text.
 */
package com.garvevio.enreaderpro;

import static com.garvevio.enreaderpro.BookOpenTest.file;
import static com.garvevio.enreaderpro.BookOpenTest.story;
import static com.garvevio.enreaderpro.BookOpenTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.garvevio.enreaderpro.book.BookException;
import com.garvevio.enreaderpro.book.BookFile;
import com.garvevio.enreaderpro.book.EpubBook;
import com.garvevio.enreaderpro.book.Fb2Book;
import com.garvevio.enreaderpro.book.TxtBook;
import com.garvevio.enreaderpro.history.BookHistoryEntry;
import com.garvevio.enreaderpro.history.BookHistoryStore;
import com.garvevio.enreaderpro.pagination.BookReader;
import com.garvevio.enreaderpro.pagination.PageSpan;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class BookRulesTest {

	@Test
	public void pagesCoverTheTextAndRepaginationKeepsThePlace() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		BookReader reader = new BookReader();
		// The reader lays pages out for the application's display metrics, so page sizes follow
		// the test device's screen.
		reader.initialize(app, app.getResources().getDisplayMetrics(), app.getResources(), 0);
		reader.loadFile(write(file("story.txt"), story(12)).getPath());
		// the text file's lines, each ending with a full stop, get a tab before them
		String text = story(12).replace(BookOpenTest.STORY, "\t" + BookOpenTest.STORY).replace("\n", System.lineSeparator());
		// Joined pages must equal the whole text with no character lost or repeated at page
		// breaks.
		assertEquals(text, allPages(reader));

		int pages = reader.getPageCount();
		reader.setCurrentPage(pages / 2);
		// The start offset of the middle page: with 7 pages it is page 3's start.
		int place = reader.getBookInfo().getPage(pages / 2).getStart();
		// Doubling the text size fits fewer characters on each page, which is why the count must
		// grow after repagination.
		reader.setTextSize(reader.getTextSize() * 2);
		reader.repaginate();
		assertEquals(text, allPages(reader));
		assertTrue(reader.getPageCount() > pages);
		PageSpan current = reader.getBookInfo().getPage(reader.getCurrentPage());
		// The page shown after repagination must contain the old middle page's start offset, so
		// the reader keeps its place.
		assertTrue(current.getStart() <= place && place <= current.getEnd());
	}

	@Test
	public void historyPutsTheLastBookFirstAndMatchesOnlyTheSameSize() throws Exception {
		BookHistoryStore history = new BookHistoryStore(RuntimeEnvironment.getApplication());
		File a = write(file("a.txt"), story(2));
		File b = write(file("b.txt"), story(3));
		history.addEntry(new BookHistoryEntry(a.getPath(), 3, a.length()));
		history.addEntry(new BookHistoryEntry(b.getPath(), 1, b.length()));
		// Adding a again moves it to the front and replaces its page 3 with 5, so the list is a
		// then b, each once.
		history.addEntry(new BookHistoryEntry(a.getPath(), 5, a.length()));
		List<String> recent = new ArrayList<>();
		for (BookHistoryEntry entry : history.getRecentEntries()) {
			recent.add(entry.getFile() + "@" + entry.getPage());
		}
		assertEquals(Arrays.asList(a.getPath() + "@5", b.getPath() + "@1"), recent);
		assertEquals(5, history.findEntry(a.getPath()).getPage());

		// the same book in another folder is found by its name and size
		File moved = new File(file("Books"), "b.txt");
		moved.getParentFile().mkdirs();
		Files.copy(b.toPath(), moved.toPath());
		// A file with the same name and size in another folder matches b's entry.
		assertEquals(1, history.findEntry(moved.getPath()).getPage());
		// a changed book is not
		write(b, story(4));
		assertNull(history.findEntry(b.getPath()));
	}

	@Test
	public void formatIsChosenByTheFileNameEnding() throws Exception {
		// Only the name's ending decides: an epub with no content still opens as EpubBook, and
		// .fb2.zip opens as Fb2Book.
		File[] books = {write(file("a.txt"), story(1)), write(file("a.srt"), story(1)),
				BookOpenTest.epub(file("a.epub"), new byte[0]), BookOpenTest.fb2(file("a.fb2")), BookOpenTest.fb2(file("a.fb2.zip"))};
		Class<?>[] formats = {TxtBook.class, TxtBook.class, EpubBook.class, Fb2Book.class, Fb2Book.class};
		for (int i = 0; i < books.length; i++) {
			assertTrue(books[i].getName(), BookReader.isSupportedFile(books[i].getPath()));
			assertEquals(formats[i], BookFile.open(books[i]).getClass());
		}
		// Only the final ending counts, so a.txt.bak is refused like a pdf or a plain zip.
		for (String name : new String[] {"a.pdf", "a.zip", "a.txt.bak"}) {
			File other = write(file(name), story(1));
			assertFalse(name, BookReader.isSupportedFile(other.getPath()));
			assertThrows(BookException.class, () -> BookFile.open(other));
		}
	}

	@Test
	public void fb2PageKeepsItsDeclaredEncodingAndStrongWords() throws Exception {
		File book = file("ru.fb2");
		// The bytes are windows-1251 as declared, so Fb2Book must decode by the XML declaration;
		// the strong word's text must join the paragraph without its markup.
		Files.write(book.toPath(), ("<?xml version=\"1.0\" encoding=\"windows-1251\"?>\n"
				+ "<FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\"><body><section>"
				+ "<p>Это была <strong>очень</strong> старая книга.</p></section></body></FictionBook>").getBytes("windows-1251"));
		assertEquals("Это была очень старая книга.", new Fb2Book(book).getPageBlocks(0).get(0).getText());
	}

	private static String allPages(BookReader reader) throws Exception {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < reader.getPageCount(); i++) {
			text.append(reader.getPageText(i));
		}
		return text.toString();
	}
}
