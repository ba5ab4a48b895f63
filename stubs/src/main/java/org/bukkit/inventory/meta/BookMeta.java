// Stands in for the server API (org.bukkit), which no reachable registry serves; not the real server.
package org.bukkit.inventory.meta;

import java.util.List;

public class BookMeta {

    private final String title;
    private final List<String> pages;

    public BookMeta(String title, List<String> pages) {
        this.title = title;
        this.pages = pages;
    }

    public String getTitle() { return title; }
    public List<String> getPages() { return pages; }
}
