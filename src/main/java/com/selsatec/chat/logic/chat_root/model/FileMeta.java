/*
 * Describes a file or short-video payload: its name, fileMd5, length and path. Message stores it
 * as JSON text and rebuilds it for TYPE_FILE and TYPE_SHORTVIDEO.
 */
package com.selsatec.chat.logic.chat_root.model;

import java.io.Serializable;

public class FileMeta implements Serializable
{
	private String fileName;
	private String fileMd5;
	private long fileLength;
	private String filePath;

	public FileMeta(String fileName, String fileMd5, long fileLength, String filePath)
	{
		this.fileName = fileName;
		this.fileMd5 = fileMd5;
		this.fileLength = fileLength;
		this.filePath = filePath;
	}

	public String getFileName()
	{
		return fileName;
	}

	public String getFileMd5()
	{
		return fileMd5;
	}

	public long getFileLength()
	{
		return fileLength;
	}

	public String getFilePath()
	{
		return filePath;
	}
}
