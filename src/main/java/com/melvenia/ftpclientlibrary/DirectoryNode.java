/*
 * Builds a tree of directory items: addChild copies an item into a new node that can hold children
 * of its own, while addItem stores the given item itself as a leaf. getChildren returns a fresh
 * array in insertion order.
 */
package com.melvenia.ftpclientlibrary;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.util.ArrayList;

@SuppressLint("ParcelCreator")
public final class DirectoryNode extends DirectoryItem implements Serializable
{
    public DirectoryNode() { }

    DirectoryNode addChild(DirectoryItem node)
    {
        DirectoryNode childNode = new DirectoryNode(node);

        children.add(childNode);

        return childNode;
    }

    private DirectoryNode(DirectoryItem directoryItem)
    {
        super(directoryItem);
    }

    void addItem(DirectoryItem item)
    {
        children.add(item);
    }

    public DirectoryItem[] getChildren()
    {
        return children.toArray(new DirectoryItem[children.size()]);
    }

    private final ArrayList<DirectoryItem> children = new ArrayList<>();
}
