/*
 * Tests that WebEntryPoint.SaveSetting and GetSetting keep values in the file named by the section
 * argument. A value saved by one instance is read back by a fresh one, and a section file that
 * does not exist yet is created on save. Two section files keep their keys apart, and reading from
 * an absent file gives an empty value.
 */
package com.melretor.svc;

import static org.junit.jupiter.api.Assertions.*;

import com.melretor.IDVariant;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsTest {

	@Test
	void getSettingReturnsWhatSaveSettingStoredInTheSectionFile(@TempDir Path dir) throws Exception {
		IDVariant section = new IDVariant(Files.createFile(dir.resolve("app.ini")).toString());
		new WebEntryPoint().SaveSetting(section, new IDVariant("Server"), new IDVariant("127.0.0.1"));
		// a new application reads it back from the file
		assertEquals("127.0.0.1", new WebEntryPoint().GetSetting(section, new IDVariant("Server")).stringValue());
	}

	@Test
	void firstValueSavedToANewSectionFileIsKept(@TempDir Path dir) {
		// Unlike the first test, the file is not created beforehand, so SaveSetting has to create
		// it.
		IDVariant section = new IDVariant(dir.resolve("new.ini").toString());
		new WebEntryPoint().SaveSetting(section, new IDVariant("Server"), new IDVariant("db.example.org"));
		assertEquals("db.example.org", new WebEntryPoint().GetSetting(section, new IDVariant("Server")).stringValue());
	}

	@Test
	void savingToASecondSectionFileWritesOnlyItsOwnKeys(@TempDir Path dir) throws Exception {
		WebEntryPoint app = new WebEntryPoint();
		app.SaveSetting(new IDVariant(dir.resolve("a.ini").toString()), new IDVariant("Server"), new IDVariant("127.0.0.1"));
		app.SaveSetting(new IDVariant(dir.resolve("b.ini").toString()), new IDVariant("Port"), new IDVariant("8080"));
		// The same instance writes both files, and only b.ini's text is checked, so a key saved to
		// a.ini must not carry over into b.ini.
		assertFalse(Files.readString(dir.resolve("b.ini")).contains("Server"));
	}

	@Test
	void missingSectionFileGivesAnEmptyValue(@TempDir Path dir) {
		IDVariant v = new WebEntryPoint().GetSetting(new IDVariant(dir.resolve("none.ini").toString()), new IDVariant("Server"));
		assertEquals(0, v.Type);
	}
}
