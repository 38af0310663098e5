package ru.pelraro.data.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A row of the order_item table of the mail store. Nothing in the build reads its fields yet.
 */
@DatabaseTable(tableName = OrderItemImpl.TABLE_NAME)
public class OrderItemImpl {

    public static final String TABLE_NAME = "order_item";

    @DatabaseField(columnName = "_id", generatedId = true)
    private Integer mGeneratedId;
}
