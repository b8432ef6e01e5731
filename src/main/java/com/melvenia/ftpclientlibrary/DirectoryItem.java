/*
 * Holds one entry of a directory listing (kind, name, modification time, size, owner, group and
 * permission bits) and passes it between Android components as a Parcelable. The constructor
 * normalises its input: times are cut to whole seconds, size is kept only for files and file
 * links, and permissions are masked to their low twelve bits. The copy constructor and parcel
 * reading both go through that constructor, so every instance they build follows the same rules.
 * The kind checks count a link both as a link and as a directory or file.
 */
package com.melvenia.ftpclientlibrary;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

public class DirectoryItem implements Parcelable
{
    /**
     * Each link kind counts as a link and also as a directory or file in isDirectory, isFile and
     * isLink.
     */
    public enum ItemKind {DIRECTORY, FILE, DIRECTORY_LINK, FILE_LINK}

    /**
     * Leaves every field null; the kind checks and writeToParcel need a non-null kind.
     */
    public DirectoryItem() { }

    public DirectoryItem(ItemKind kind, String name, Long modifiedTime, Long size, String owner, String group,
                         Integer permissions)
    {
        this.kind = kind;

        this.name = name;

        // Integer division drops the milliseconds: 1234567 becomes 1234000, and a negative -1500
        // becomes -1000.
        if (modifiedTime != null)
        {
            //  Truncate to whole seconds.

            this.modifiedTime = modifiedTime / 1000 * 1000;
        }

        // Directories, directory links and a null kind keep a null size whatever is passed.
        if (kind != null && (kind.equals(ItemKind.FILE) || kind.equals(ItemKind.FILE_LINK)))
        {
            this.size = size;
        }

        this.owner = owner;
        this.group = group;

        if (permissions != null)
        {
            // Only the low 12 bits remain, the rwx bits plus setuid, setgid and sticky: 0x41ed, a
            // directory mode, becomes 0x1ed, octal 755.
            this.permissions = 0xfff & permissions;
        }
    }

    public DirectoryItem(DirectoryItem source)
    {
        // The rules are idempotent on already normalised values, so a copy matches its source
        // field for field.
        this(source.kind, source.name, source.modifiedTime, source.size, source.owner, source.group, source.permissions);
    }

    public static final Parcelable.Creator<DirectoryItem> CREATOR
            = new Parcelable.Creator<DirectoryItem>()
    {
        @Override
        @SuppressLint("ParcelClassLoader")
        public DirectoryItem createFromParcel(Parcel in)
        {
            return readFromParcel(in);
        }

        @Override
        public DirectoryItem[] newArray(int size)
        {
            return newItemArray(size);
        }
    };

    public static DirectoryItem findByName(DirectoryItem[] items, String name)
    {
        // Case is ignored, the first match in array order wins, and null means none; each item
        // needs a non-null name.
        for (DirectoryItem item : items)
        {
            if (item.name.equalsIgnoreCase(name))
            {
                return item;
            }
        }

        return null;
    }

    public static DirectoryItem findByNameAndKind(DirectoryItem[] items, String name, ItemKind kind)
    {
        for (DirectoryItem item : items)
        {
            // The kind must be equal, so DIRECTORY does not find a DIRECTORY_LINK of the same
            // name.
            if (item.kind.equals(kind) && item.name.equalsIgnoreCase(name))
            {
                return item;
            }
        }

        return null;
    }

    public final String group()
    {
        return group;
    }

    public final Long modifiedTime()
    {
        return modifiedTime;
    }

    public final String name()
    {
        return name;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    final String owner()
    {
        return owner;
    }

    public final Integer permissions()
    {
        return permissions;
    }

    public final Long size()
    {
        return size;
    }

    public final ItemKind kind()
    {
        return kind;
    }

    public final boolean isDirectory()
    {
        return kind.equals(ItemKind.DIRECTORY) || kind.equals(ItemKind.DIRECTORY_LINK);
    }

    public final boolean isFile()
    {
        return kind.equals(ItemKind.FILE) || kind.equals(ItemKind.FILE_LINK);
    }

    public final boolean isLink()
    {
        return kind.equals(ItemKind.DIRECTORY_LINK) || kind.equals(ItemKind.FILE_LINK);
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // Kind goes as an ordinal and must be non-null; the nullable fields use writeValue, which
        // can record null.
        out.writeInt(kind.ordinal());
        out.writeString(name);
        out.writeValue(modifiedTime);
        out.writeValue(size);
        out.writeValue(owner);
        out.writeValue(group);
        out.writeValue(permissions);
    }

    @SuppressLint("ParcelClassLoader")
    private static DirectoryItem readFromParcel(Parcel in)
    {
        // Arguments are evaluated left to right, which matches the write order; a null class
        // loader suffices because only strings and boxed numbers were written as values.
        return new DirectoryItem(DirectoryItem.ItemKind.values()[in.readInt()], in.readString(), (Long)in.readValue(null),
            (Long)in.readValue(null), (String)in.readValue(null), (String)in.readValue(null),
            (Integer)in.readValue(null));
    }

    private static DirectoryItem[] newItemArray(int size)
    {
        return new DirectoryItem[size];
    }

    private ItemKind kind;
    private String name;
    private Long modifiedTime;
    private Long size;
    private String owner;
    private String group;
    private Integer permissions;
}
