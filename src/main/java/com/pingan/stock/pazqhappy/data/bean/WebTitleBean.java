/*
 * Holds the left, centre and right title-bar items, each with text, an icon type and a callback
 * name.
 */
package com.pingan.stock.pazqhappy.data.bean;

/**
 * navigationInfo 的 config：标题栏左、中、右三项
 */
public class WebTitleBean {
    public Item left;
    public Item center;
    public Item right;

    public static class Item {
        public String text;
        public String icontype;
        public String callback;
    }
}
