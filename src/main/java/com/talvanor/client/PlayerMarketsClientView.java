/*
 * Plain holders for client-side player-market data. A Snapshot carries the query, owner, paging
 * offset and total, a balance, and lists of store and listing rows, all as public mutable fields
 * with no logic.
 */
package com.talvanor.client;

import java.util.List;

public final class PlayerMarketsClientView {
    /**
     * The private constructor prevents instances; the class only groups nested types.
     */
    private PlayerMarketsClientView() {}

    public static final class Snapshot {
        public String type;
        public String owner;
        public String ownerName;
        public String query;
        public int offset;
        public int total;
        public long balance;
        public List<StoreRow> shops;
        public List<ListingRow> listings;
    }

    public static final class StoreRow {
        public String uuid;
        public String name;
        public int listingCount;
    }

    public static final class ListingRow {
        public int slot;
        public int quantity;
        public int maxQuantity;
        public long price;
        public long revision;
        public String stackJson;
        public String itemName;
    }
}
