/*
 * Plain holder for one store entry's name, description text and drawable resource id.
 */
package us.daltavo.daltavo.activity.main;

public class StoreItem {
    int imageResId;
    String name;
    String description;

    public StoreItem(String name, String description, int imageResId){
        this.imageResId = imageResId;
        this.name = name;
        this.description = description;
    }
}
