/*
 * Identifies a source by text or by number; text ids get number -1, numeric ids get null text.
 */
package com.ralvaza.mobilevid;

public class SourceId {
    public final String text;
    public final int number;

    public SourceId (String id){
        text = id;
        number = -1;
    }

    public SourceId (int num) {
        text = null;
        number = num;
    }
}
