/*
 * Callback that MonitorFileChange calls with the files whose modification time changed in one
 * poll.
 */
package org.draletro.file;

import java.io.File;

public interface FileChangeNotify {
	/**
	 * @param files 
	 * 	监听文件有变化时，返回有变化的文件
	 */
	void notify(File... files);
}
