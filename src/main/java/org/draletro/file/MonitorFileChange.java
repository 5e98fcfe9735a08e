/*
 * Polls modification times on a daemon thread and reports changed files to a FileChangeNotify. The
 * thread first records the file, or a directory's direct entries, with their lastModified values.
 * Each loop compares current values with that record, sends all differing files in one notify
 * call, updates the record, and then sleeps. close interrupts and joins the thread, after which
 * start can run again.
 */
package org.draletro.file;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 监控文件夹文件是否发生变化（修改时间变化）该类只监控文件修改时间是否发生改变,并通过FileChangeNotify接口的notify方法返回发生改变的文件
 * 当监听的是文件夹时，只监听该文件夹下的第一层文件，返回结果只会包含该文件夹第一层文件
 * 当监听的是文件时，只要文件被修改，通过FileChangeNotify接口的notify方法返回改变的文件
 * 当监控不存在文件时 不监控
 */
public class MonitorFileChange {

	private final FileChangeNotify changeNotify;
	private final File file;
	private final int time;
	private boolean hasStart = false;
	private Thread t;

	/**
	 * @param file
	 *            文件或文件夹
	 * @param time
	 *            检测时间间隔 单位 毫秒 不能为负数 否则异常
	 * @param changeNotify
	 */
	public MonitorFileChange(File file, int time, FileChangeNotify changeNotify) {
		this.changeNotify = changeNotify;
		this.file = file;
		this.time = time;
	}

	/**
	 * 开启监控功能
	 */
	public synchronized void start() {
		if (hasStart)
			return;
		// A missing file makes start return without a thread, and hasStart stays false.
		if (file == null || !file.exists())
			return;
		t = new Thread() {
			@Override
			public void run() {
				Map<File, Long> map = new HashMap<File, Long>();
				if (!file.isFile()) {
					// Entries created after the thread starts are never tracked; a deleted entry
					// reports lastModified 0, which counts as one change.
					for (File f : file.listFiles()) {
						map.put(f, f.lastModified());
					}
				} else {
					map.put(file, file.lastModified());
				}
				List<File> changes = new ArrayList<File>();
				while (!Thread.currentThread().isInterrupted()) {
					for (File f : map.keySet()) {
						long l = f.lastModified();
						// map.get unboxes the stored Long, so the comparison is by value.
						if (l != map.get(f)) {
							changes.add(f);
							map.put(f, l);
						}
					}
					if (changes.size() > 0) {
						changeNotify.notify(changes.toArray(new File[changes
								.size()]));
						changes.clear();
					}
					try {
						Thread.sleep(time);
					} catch (InterruptedException e) {
						// Restores the interrupt flag so the loop condition ends the thread.
						Thread.currentThread().interrupt();
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
		hasStart = true;
	}

	/**
	 * 关闭监听文件
	 */
	public synchronized void close() {
		if (!hasStart)
			return;
		if (t != null && t.isAlive())
			t.interrupt();
		hasStart = false;
		try {
			// Waits for the polling thread to exit so that no notify call runs after close
			// returns.
			t.join();
		} catch (InterruptedException e) {
		}
	}
}
