package unnamed;

import androidx.documentfile.provider.DocumentFile;

import java.util.Arrays;

/**
 * One file of the archive folder with its modification time read once, so that a listing is
 * sorted newest first without asking the document provider again for every comparison.
 */
public final class ArchiveEntry implements Comparable<ArchiveEntry> {
    public final DocumentFile node;
    public final long lastModified;

    public ArchiveEntry(DocumentFile node) {
        this.node = node;
        this.lastModified = node.lastModified();
    }

    /** The files of a folder listing, newest first. */
    public static ArchiveEntry[] fromNodes(DocumentFile[] nodes) {
        ArchiveEntry[] entries = new ArchiveEntry[nodes.length];
        for (int i = 0; i < nodes.length; i++) {
            entries[i] = new ArchiveEntry(nodes[i]);
        }
        Arrays.sort(entries);
        return entries;
    }

    @Override
    public int compareTo(ArchiveEntry other) {
        return Long.compare(other.lastModified, lastModified);
    }
}
