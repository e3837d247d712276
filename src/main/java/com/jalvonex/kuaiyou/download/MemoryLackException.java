/*
 * An IOException subtype that DownloadThread throws when no storage location has room for the
 * file.
 */
package com.jalvonex.kuaiyou.download;

import java.io.IOException;

public class MemoryLackException extends IOException{

	private static final long serialVersionUID = -897856973823710492L;

	public MemoryLackException() {
	}
	
	public MemoryLackException(String message) {
		super(message);
	}

}
