/*
 * Holds an ordered list of categories, each with its own items, and offers lookups over them.
 * flatItems concatenates every category's items in category order, keeping each category's items
 * next to each other.
 */
package com.veldaro.zet.timetable.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Timetable {
    public static enum Type {
        TRAM,
        BUS
    }

    private List<Category> categories;

    public Timetable() {
        categories = new ArrayList<Category>();
    }

    public List<Category> getCategories() {
        return categories;
    }

    public void addCategory(Category category) {
        categories.add(category);
    }

    public void addCategories(Collection<Category> categories) {
        this.categories.addAll(categories);
    }

    public List<Item> flatItems() {
        List<Item> items = new ArrayList<Item>();
        if (categories != null) {
            for (Category c : categories) {
                items.addAll(c.getItems());
            }
        }
        return items;
    }

    /**
     * Returns the first category with the given id, or null when none matches.
     */
    public Category getCategoryById(long id) {
        if (categories != null) {
            for (Category c : categories) {
                if (c.getId() == id) {
                    return c;
                }
            }
        }
        return null;
    }
}
