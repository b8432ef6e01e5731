package com.melvenia.ftpclientlibrary;

/**
 * An immutable pair of a name and a DirectoryItem.
 */
final class NamedItem {
  
  private final String name;
  
  private final DirectoryItem item;
  
  NamedItem(String name, DirectoryItem item) {
    
    this.name = name;
    this.item = item;
  }
  
  public String getName() {
    
    return name;
  }
  
  public DirectoryItem getItem() {
    
    return item;
  }
}
