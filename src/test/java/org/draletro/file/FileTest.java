/*
 * Tests MonitorFileChange, which reports changed files in a watched folder to a FileChangeNotify,
 * and PropertiesUtil built either from a stream or from a file it reloads when the file changes.
 */
package org.draletro.file;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void changedFileInWatchedFolderIsNotifiedUntilClose() throws Exception {
		File watched = folder.newFile("a.txt");
		folder.newFile("b.txt");
		final LinkedBlockingQueue<File> changes = new LinkedBlockingQueue<File>();
		MonitorFileChange monitor = new MonitorFileChange(folder.getRoot(), 50, new FileChangeNotify() {
			@Override
			public void notify(File... files) {
				for (File f : files)
					changes.add(f);
			}
		});
		monitor.start();
		// Lets the started monitor see the folder before anything changes.
		Thread.sleep(200);
		// The modification time is pushed 5 s ahead, so detection does not depend on the file
		// system's timestamp resolution.
		assertTrue(watched.setLastModified(watched.lastModified() + 5000));
		// Only a.txt changed, so it must be the first file reported; b.txt stays untouched.
		assertEquals(watched, changes.poll(5, TimeUnit.SECONDS));
		monitor.close();
		assertTrue(watched.setLastModified(watched.lastModified() + 5000));
		Thread.sleep(200);
		// No notification may arrive after close().
		assertTrue(changes.isEmpty());
	}

	@Test
	public void propertiesFromStreamAndFileReloadOnChange() throws Exception {
		PropertiesUtil fromStream = PropertiesUtil.createUtil(new ByteArrayInputStream("a=1\n".getBytes()));
		assertEquals("1", fromStream.getValue("a"));
		assertNull(fromStream.getValue("b"));
		// The default is returned only because "b" is missing.
		assertEquals("2", fromStream.getValue("b", "2"));

		File file = folder.newFile("p.properties");
		Files.write(file.toPath(), "a=1\n".getBytes());
		PropertiesUtil fromFile = PropertiesUtil.createUtil(file, 50);
		assertEquals("1", fromFile.getValue("a"));
		Thread.sleep(200);
		Files.write(file.toPath(), "a=3\n".getBytes());
		assertTrue(file.setLastModified(file.lastModified() + 5000));
		long end = System.currentTimeMillis() + 5000;
		// Polls for up to 5 s for the reload instead of relying on one fixed sleep.
		while (!"3".equals(fromFile.getValue("a")) && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertEquals("3", fromFile.getValue("a"));
	}
}
