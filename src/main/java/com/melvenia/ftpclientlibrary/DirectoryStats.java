package com.melvenia.ftpclientlibrary;

/**
 * Counts of a collected item tree: folders, files and the files' total size. The root node itself
 * is not counted. The total size is null when any file's size is unknown.
 */
final class DirectoryStats {
    private int dirCount;
    private int fileCount;
    private Long totalSize = 0L;

    private DirectoryStats() {
    }

    static DirectoryStats summarize(DirectoryNode root) {
        DirectoryStats stats = new DirectoryStats();
        stats.add(root);
        return stats;
    }

    private void add(DirectoryNode node) {
        for (DirectoryItem item : node.getChildren()) {
            if (item instanceof DirectoryNode) {
                dirCount++;
                add((DirectoryNode) item);
            } else if (item.isDirectory()) {
                // A link kept as a leaf
                dirCount++;
            } else {
                fileCount++;
                if (totalSize != null) {
                    totalSize = item.size() != null ? totalSize + item.size() : null;
                }
            }
        }
    }

    int getDirCount() {
        return dirCount;
    }

    int getFileCount() {
        return fileCount;
    }

    int getItemCount() {
        return dirCount + fileCount;
    }

    Long getTotalSize() {
        return totalSize;
    }
}
