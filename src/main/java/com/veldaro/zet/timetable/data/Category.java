package com.veldaro.zet.timetable.data;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A heading of a timetable page with the timetables listed under it. Each category made gets an
 * id of its own, since names repeat across pages.
 */
public class Category {
    private static final AtomicLong sNextId = new AtomicLong(1);

    private final long id;

    private final String name;

    private final List<Item> items = new ArrayList<Item>();

    public Category(String name) {
        this.id = sNextId.getAndIncrement();
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<Item> getItems() {
        return items;
    }

    public void addItem(Item item) {
        items.add(item);
    }
}
