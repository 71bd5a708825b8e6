/*
 * Holds one navigation entry: a label and its drawable resource id.
 */
package com.brirenex.fuudly.objects;

public class MenuElement {
    public int imgResource;
    public String name;
    public MenuElement(String name, int imgResource){
        this.name = name;
        this.imgResource = imgResource;
    }
}
