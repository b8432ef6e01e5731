/*
 * Five file-opening modes as plain constants with no behavior.
 */
package com.melvenia.ftpclientlibrary;

enum FileOpenMode {
	VIEW,
	EDIT,
	STREAM,
	NEW_FILE,
	REGULAR
}
