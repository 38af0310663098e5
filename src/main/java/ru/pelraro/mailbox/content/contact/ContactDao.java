/*
 * Gives ORMLite's standard create, query, update and delete operations for Contact rows with a
 * Long id, and adds nothing of its own.
 */
package ru.pelraro.mailbox.content.contact;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * The DAO that Contact's table annotation names.
 */
public class ContactDao extends BaseDaoImpl<Contact, Long> {

    public ContactDao(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, Contact.class);
    }
}
