/*
 * A contact entry grouped under an index letter derived from its sort key. Sorting compares sort
 * keys, while equality and hashing use only the id.
 */
package com.taltalia.coach.components;

/**
 * Implements raw Comparable, so compareTo casts its argument and throws ClassCastException for any
 * other type.
 */
public class IndexedContact implements Comparable {
    private String name;
    private int id;
    private char indexLetter;
    private int count;
    private String sortKey;
    private Long timeValue;
    private String subtitle;

    /**
     * Uses plain String.compareTo, which is case-sensitive, and throws if either sort key has not
     * been set.
     */
    public int compareWith(IndexedContact contact) {
        return sortKey.compareTo(contact.getSortKey());
    }

    public String getSortKey() {
        return sortKey;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTimeValue(Long timeValue) {
        this.timeValue = timeValue;
    }

    /**
     * The key must be non-empty, because an empty key makes substring throw. For example, "zhang"
     * files under 'Z' and "3abc" under '#'.
     */
    public void setSortKey(String key) {
        sortKey = key;
        String prefix = key.substring(0, 1);
        if (prefix.matches("[A-Za-z]")) {
            indexLetter = prefix.toUpperCase().charAt(0); //英文字母转为大写
        } else {
            indexLetter = '#';
        }
    }

    public String getName() {
        return name;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    @Override
    public int compareTo(Object o) {
        return compareWith((IndexedContact) o);
    }

    public int getId() {
        return id;
    }

    public char getIndexLetter() {
        return indexLetter;
    }

    @Override
    public boolean equals(Object obj) {
        // Contacts with the same id are equal even when their names or sort keys differ. hashCode
        // returns that same id, so the two agree.
        if (obj instanceof IndexedContact) {
            return id == ((IndexedContact) obj).getId();
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return id;
    }

    public Long getTimeValue() {
        return timeValue;
    }

    public int getCount() {
        return count;
    }
}
