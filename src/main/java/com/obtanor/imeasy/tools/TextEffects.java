/*
 * Holds one text color that Android can pass between components as a Parcel, and treats black as
 * the default color both when creating one and when testing a value.
 */
package com.obtanor.imeasy.tools;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

public class TextEffects implements Parcelable {
    public int color;

    public TextEffects(int color) {
        this.color = color;
    }

    public int describeContents() {
        return 0;
    }

    private TextEffects(Parcel in) {
        // Must read fields in the order writeToParcel writes them, so any new field goes into both
        // methods in the same position.
        color = in.readInt();
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(color);
    }

    public static final Creator<TextEffects> CREATOR = new Creator<TextEffects>() {
        public TextEffects createFromParcel(Parcel in) {
            return new TextEffects(in);

        }

        public TextEffects[] newArray(int size) {
            return new TextEffects[size];
        }
    };

    public static TextEffects produceDefault() {
        return new TextEffects(Color.BLACK);
    }

    public static boolean isDefaultEffects(int color) {
        // Compares the raw packed ARGB int, so a black with any other alpha is not the default.
        return color == Color.BLACK;
    }
}
