/*
 * Carries a label, icon, id and selection in public fields; the two-argument constructor leaves id
 * and selectedItem at 0, a null icon throws on unboxing, and toString returns the label.
 */
package com.melsalin.zala.models;

public class PriorityItem {

    public String text;
    public int icon;
    public int id;
    public int selectedItem;

    public PriorityItem(String text, Integer icon) {
        this.text = text;
        this.icon = icon;
    }

    public PriorityItem(int id,String text, Integer icon, int selectedItem) {
        this.text = text;
        this.icon = icon;
        this.id = id;
        this.selectedItem = selectedItem;
    }


    @Override
    public String toString() {
        return text;
    }

}
