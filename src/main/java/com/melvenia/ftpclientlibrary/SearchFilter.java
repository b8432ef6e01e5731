/*
 * Decides whether a DirectoryItem passes a search, first by its kind (any, files, folders or
 * links) and then by its name against the pattern. EQUALS patterns are converted from a glob and
 * REGULAR_EXPRESSION patterns are used as given; both are compiled once in the constructor, which
 * throws PatternSyntaxException on a bad expression. CONTAINS, ENDS_WITH and STARTS_WITH use plain
 * string tests, with the pattern lower-cased once when case does not matter.
 */
package com.melvenia.ftpclientlibrary;

import java.util.regex.Pattern;

final class SearchFilter implements ItemFilter {
  
  private final MatchMode patternType;
  private final ObjectType objectType;
  private final String pattern;
  private Pattern compiledPattern;
  private String lowerCasePattern;
  private boolean caseSensitive;
  
  SearchFilter(String pattern, MatchMode patternType, ObjectType objectType, boolean caseSensitive) {
    
    this.pattern = pattern;
    this.patternType = patternType;
    this.objectType = objectType;
    this.caseSensitive = caseSensitive;
    
    if (patternType.equals(MatchMode.EQUALS)) {
      compiledPattern = Pattern.compile(AppUtils.globToRegex(pattern), caseSensitive ? 0 : Pattern.CASE_INSENSITIVE);
    }
    else if (patternType.equals(MatchMode.REGULAR_EXPRESSION)) {
      // accept uses find, so a regular expression passes when any part of the name matches: "log"
      // accepts "catalog.txt".
      compiledPattern = Pattern.compile(pattern, caseSensitive ? 0 : Pattern.CASE_INSENSITIVE);
    }
    else { // optimization: store lower case str
      // Set only when matching ignores case; the case-sensitive path compares against pattern
      // itself.
      if (!caseSensitive) {
        lowerCasePattern = pattern.toLowerCase();
      }
    }
  }
  
  @Override public boolean accept(DirectoryItem item) {
    
    switch (objectType) {
    
      case ANY:
        break;
      
      case FILES:
        if (!item.isFile()) {
          return false;
        }
        break;
      
      case FOLDERS:
        if (!item.isDirectory()) {
          return false;
        }
        break;
      
      case LINKS:
        if (!item.isLink()) {
          return false;
        }
        break;
      
      default:
        throw new RuntimeException();
    }
    
    String itemName = item.name();

    // A compiled pattern exists only for EQUALS and REGULAR_EXPRESSION; every other mode falls to
    // the string tests.
    if (compiledPattern != null) {
      
      return compiledPattern.matcher(itemName).find();
    }
    else {
      
      String refPattern;
      
      if (!caseSensitive) {
        // The name is lowered to meet the lowered pattern: "ReadMe.TXT" becomes "readme.txt",
        // which STARTS_WITH "readme" accepts.
        itemName = itemName.toLowerCase();
        refPattern = lowerCasePattern;
      }
      else {
        refPattern = pattern;
      }
      
      switch (patternType) {
      
        case CONTAINS:
          return itemName.contains(refPattern);
        
        case ENDS_WITH:
          return itemName.endsWith(refPattern);
        
        case STARTS_WITH:
          return itemName.startsWith(refPattern);
        
        default:
          throw new RuntimeException();
      }
    }
  }
}
