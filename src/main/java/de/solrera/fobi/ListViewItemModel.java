/*
 * Holds an id, three text values and a tag for one list row. Each setter returns the same object,
 * so a row can be built in one chained expression.
 */
package de.solrera.fobi;

//Data class for the ListViews.
public class ListViewItemModel {

    public long id;

    public String data1;

    public String data2;

    public String data3;

    public String tag;

    public ListViewItemModel(long id){
        this.id = id;
    }

    public ListViewItemModel tag(String tag){
        this.tag = tag;
        return this;
    }

    public ListViewItemModel data1(String data){
        this.data1 = data;
        return this;
    }

    public ListViewItemModel data2(String data){
        this.data2 = data;
        return this;
    }

    public ListViewItemModel data3(String data){
        this.data3 = data;
        return this;
    }

}
