package com.hl.reader.download;

/**
 * 
 *下载回调接口
 *
 */
public interface DownloadCallback {
		
	}
