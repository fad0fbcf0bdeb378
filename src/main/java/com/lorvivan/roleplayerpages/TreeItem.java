/*
 * A Serializable node for a grouped item tree. It holds an id, a kind, a parent, a level, an
 * accumulated count and display fields. getColumns and toRow describe cursor-style rows, and the
 * placeholder and header rows are fixed. update moves a node within the tree. Ordering compares
 * titles.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;

import java.io.Serializable;

class TreeItem implements Serializable, Comparable {
    private int itemId;
    private boolean enabled;

    private int groupId;
    /**
     * -1 marks a root node, as tested by isRoot.
     */
    private int parentId = -1;
    private int kind;
    private int level = 0;
    private int count = 0;

    private String title;
    private int sortOrder;
    private boolean hasIcon;
    private boolean hasBadge;

    private String subtitle;
    private boolean hidden;
    private String description;


    public static String[] getColumns() {
        // The last column is a row kind code: toRow writes 0, the header row 1 and the placeholder
        // row 7.
        return new String[]{"_id", "Nome", "Livello", "recycler_tipo_gruppo_o_figlio"};
    }

    public static String[] getPlaceholderRow() {
        // The placeholder row uses id -2, while the header row uses id -1.
        return new String[]{-2 + "", "", "", "7"};
    }

    public static String[] getHeaderRow(Context context) {
        return new String[]{-1 + "", "" + context.getString(R.string.classes_and_specializations), "", "1"};
    }

    public void addToCount(int count) {
        this.count += count;
    }

    /**
     * A null title on either item throws NullPointerException.
     */
    public int compareByTitle(TreeItem another) {
        return getTitle().compareTo(another.getTitle());
    }

    public TreeItem update(int groupId, int level, int parentId) {
        this.groupId = groupId;
        this.level = level;
        this.parentId = parentId;
        return this;
    }

    public int getItemId() {
        return itemId;
    }

    public int getParentId() {
        return parentId;
    }

    public int getLevel() {
        return level;
    }

    public int getCount() {
        return count;
    }

    public String getTitle() {
        return title;
    }

    public String[] toRow() {
        // A null title becomes the text "null" through string concatenation.
        return new String[]{"" + getItemId(), "" + getTitle(), "" + getLevel(), 0 + ""};
    }

    /**
     * Only kind 0 counts as a group.
     */
    public boolean isGroup() {
        return kind == 0;
    }

    public boolean isRoot() {
        return parentId == -1;
    }

    public TreeItem(int itemId, int kind, int sortOrder, String title, String back, String description, boolean hasIcon, boolean hasBadge, boolean enabled, boolean hidden) {
        this.itemId = itemId;
        this.kind = kind;
        this.sortOrder = sortOrder;
        this.title = title;
        this.subtitle = back;
        this.description = description;
        this.hasIcon = hasIcon;
        this.hasBadge = hasBadge;
        this.enabled = enabled;
        this.hidden = hidden;
    }

    @Override
    public int compareTo(Object another) {
        // Comparing with any object that is not a TreeItem throws ClassCastException.
        return compareByTitle((TreeItem) another);
    }
}
