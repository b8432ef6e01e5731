/*
 * Plain holder for one transfer's type, site, paths, item and conflict policy.
 */
package com.melvenia.ftpclientlibrary;

final class TransferRequest {

	//----------

	public TransferQueue.TransferType type;
	public Site site;
	String sourcePath;
	String targetPath;
	DirectoryItem item;
	FileConflictPolicy conflictPolicy;
}
