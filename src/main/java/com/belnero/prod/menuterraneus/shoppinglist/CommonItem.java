/*
 * Immutable row of the pinned-section ingredient list: type is ITEM or SECTION, and CommonItems
 * builds section rows with a null item and a heading, and item rows with a ShoppingItem and an
 * empty title.
 */
package com.belnero.prod.menuterraneus.shoppinglist;

import com.belnero.prod.menuterraneus.objects.ShoppingItem;

public class CommonItem {
    public static final int ITEM = 0;
    public static final int SECTION = 1;

    public final int type;
    public final ShoppingItem item;
    public final String title;

    public CommonItem(int type, ShoppingItem item, String title) {
        this.type = type;
        this.item = item;
        this.title = title;
    }

    public int getType() {
        return type;
    }

    public ShoppingItem getItem() {
        return item;
    }

    public String getTitle() {
        return title;
    }

}
