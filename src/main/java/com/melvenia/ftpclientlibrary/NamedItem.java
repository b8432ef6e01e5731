package com.melvenia.ftpclientlibrary;

/**
 * An immutable pair of a folder path and a DirectoryItem in it.
 */
final class NamedItem {
  
  private final String path;
  
  private final DirectoryItem item;
  
  NamedItem(String path, DirectoryItem item) {
    
    this.path = path;
    this.item = item;
  }
  
  public String getPath() {
    
    return path;
  }
  
  public DirectoryItem getItem() {
    
    return item;
  }
}
