/*
 * One side-menu row: a drawable resource id for the icon and the title text, both fixed in the
 * constructor.
 */
package com.lorverio.efivideosmart.clases;

/**
 * Fila del menu lateral: icono y titulo.
 */
public class ItemMenu {

    private int icon;
    private String title;

    public ItemMenu(int icon, String title) {
        this.icon = icon;
        this.title = title;
    }

    public int getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }
}
