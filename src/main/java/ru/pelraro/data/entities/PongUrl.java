package ru.pelraro.data.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The address of a pong request (the answer a push asks the program to send), kept until sent.
 */
@DatabaseTable(tableName = PongUrl.TABLE_NAME)
public class PongUrl {

    public static final String TABLE_NAME = "pong_url";

    @DatabaseField(columnName = "url", id = true)
    private String mUrl;

    PongUrl() {
    }

    public PongUrl(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }
}
