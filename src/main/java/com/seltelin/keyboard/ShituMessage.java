/*
 * Holds one reply entry for the message list: its index, two numeric ids, a style string that the
 * adapter shows as the row title, the text, and an optional emoji.
 */
package com.seltelin.keyboard;

public class ShituMessage {
    private int index;
    private int style_id;
    private int custom_id;
    private String style;
    private String content;
    /**
     * The constructor does not set this, so it stays null until setEmoji is called.
     */
    private String emoji;

    public ShituMessage(int index,int style_id,int custom_id,String style, String content){
        this.index = index;
        this.content = content;
        this.style = style;
        this.style_id = style_id;
        this.custom_id = custom_id;
    }

    public String getContent(){
        return this.content;
    }

    public int getIndex(){
        return this.index;
    }

    public int getStyleId(){
        return this.style_id;
    }

    public int getCustomId(){
        return this.custom_id;
    }

    public String getStyle(){
        return this.style;
    }

    public String getEmoji() {
        return this.emoji;
    }

    public void setEmoji(String emoji) {
        this.emoji = emoji;
    }

    /**
     * Once the content is non-empty, rebinding the entry replaces the adapter's loading animation
     * with the text.
     */
    public void setContent(String content){
        this.content = content;
    }
}
