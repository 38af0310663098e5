/*
 * Exposes the mail database as an Android content provider under one authority, and offers static
 * accessors that return ORMLite DAOs for each stored entity type. A static UriMatcher, filled once
 * when the class loads, sorts incoming URIs into integer codes, and getType turns those codes into
 * directory or single-item MIME types. Every typed DAO getter goes through getDao. getDao looks up
 * the inherited database helper for this authority, asks it for a DAO, and returns null if that
 * throws SQLException.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.content.UriMatcher;
import android.net.Uri;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.data.entities.*;
import ru.pelraro.mailbox.content.contact.Phone;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.NewMailPush;

@LogConfig(logTag = "MailContentProvider", logLevel = Level.I)
public class MailContentProvider extends OrmContentProvider {
	private final static Log LOG = Log.getLog(MailContentProvider.class);

	/**
	 * Prefix of every URI pattern registered below, and also the key passed to getDataBaseHelper
	 * in getDao.
	 */
	public static final String AUTHORITY = "park.hotmail.mailbox.content";

	/**
	 * Match codes produced by sUriMatcher. All of them are nonzero, so none collides with the root
	 * code 0 given to the matcher.
	 */
	private static final int FOLDERS = 1;
	private static final int MAILS_ALL = 2;
	private static final int MAILS = 3;
	private static final int MAIL_ID = 4;
	private static final int MAIL_BODY_ID = 5;
	private static final int MAIL_ATTACHES = 6;
	private static final int MAIL_ATTACHE_ID = 7;
	private static final int COLLECTORS = 8;

	/**
	 * The constructor argument 0 is the code returned for the bare root URI, which getType sends
	 * to its default branch.
	 */
	private static UriMatcher sUriMatcher = new UriMatcher(0);

	static {
		// The first segment of each pattern is a wildcard, so any text is accepted there. A # only
		// matches digits, so /x/folder/7 yields MAILS while /x/folder/abc matches nothing.
		sUriMatcher.addURI(AUTHORITY, "/*/folder", FOLDERS);
		sUriMatcher.addURI(AUTHORITY, "/*/folder/#", MAILS);
		sUriMatcher.addURI(AUTHORITY, "/*/mail", MAILS_ALL);
		// Matching counts segments: /x/mail/42 yields MAIL_ID, while /x/mail/42/body has one more
		// segment and yields MAIL_BODY_ID.
		sUriMatcher.addURI(AUTHORITY, "/*/mail/*", MAIL_ID);
		sUriMatcher.addURI(AUTHORITY, "/*/mail/*/body", MAIL_BODY_ID);
		sUriMatcher.addURI(AUTHORITY, "/*/mail/*/attachments", MAIL_ATTACHES);
		sUriMatcher.addURI(AUTHORITY, "/*/mail/*/attachment/#", MAIL_ATTACHE_ID);
		sUriMatcher.addURI(AUTHORITY, "/*/collector", COLLECTORS);
	}

	@Override
	public boolean onCreate() {
		LOG.d("onCreate()");
		return super.onCreate();
	}

	@Override
	public String getType(Uri uri) {
		LOG.d("getType()" + uri);
		String ret = null;
		// Folder and mail-list codes map to cursor.dir types, and single mail or body codes map to
		// cursor.item types.
		switch (sUriMatcher.match(uri)) {

		case FOLDERS:
			ret = "vnd.android.cursor.dir/vnd.park.hotmail.mailbox.content.folder";
			break;
        // Both the all-mail and per-folder lists describe the same mail_message rows, so they
        // share one MIME type.
        case MAILS_ALL:
		case MAILS:
			ret = "vnd.android.cursor.dir/vnd.park.hotmail.mailbox.content.mail_message";
			break;
		case MAIL_BODY_ID:
			ret = "vnd.android.cursor.item/vnd.park.hotmail.mailbox.content.mail_message_content";
			break;
		case MAIL_ID:
			ret = "vnd.android.cursor.item/vnd.park.hotmail.mailbox.content.mail_message";
			break;
		// Reached for unmatched URIs (-1), for the root code 0, and for MAIL_ATTACHES,
		// MAIL_ATTACHE_ID and COLLECTORS, which have no case above.
		default:
			LOG.d("getType() fail");
			throw new IllegalArgumentException("Unknown uri " + uri);
		}
		return ret;
	}

	@Override
	public OrmLiteSqliteOpenHelper initHelper() {
		return new SqliteHelper(getContext());
	}

	/**
	 * The ID type parameter is fixed only by the caller's declared return type; nothing here
	 * checks it against the entity's id field. On SQLException the stack trace is printed and null
	 * is returned, so callers must handle null.
	 */
	public static <T, ID> Dao<T, ID> getDao(Context context, final Class<T> clazz) {
		try {
			return getDataBaseHelper(context, AUTHORITY).getDao(clazz);
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Each typed getter below only pins the entity class and ID type for getDao, so each can
	 * return null on the same failure.
	 */
	public static Dao<MailBoxFolder, Integer> getFoldersDao(Context context) {
		return getDao(context, MailBoxFolder.class);
	}

	public static Dao<MailMessage, Integer> getMailsDao(Context context) {
		return getDao(context, MailMessage.class);
	}

	public static Dao<MailMessageContent, Integer> getMailsContentDao(Context context) {
		return getDao(context, MailMessageContent.class);
	}

	public static Dao<Attach, String> getAttachDao(Context context) {
		return getDao(context, Attach.class);
	}

	public static Dao<AttachLink, Integer> getAttachLinkDao(Context context) {
		return getDao(context, AttachLink.class);
	}

	public static Dao<AttachCloud, Integer> getCloudAttachmentsDao(Context context) {
		return getDao(context, AttachCloud.class);
	}

	public static Dao<MailboxProfile, String> getAccountDao(Context context) {
		return getDao(context, MailboxProfile.class);
	}

	public static Dao<Filter, Integer> getFilterDao(Context context) {
		return getDao(context, Filter.class);
	}

	public static Dao<FilterCondition, Integer> getFilterConditionsDao(Context context) {
		return getDao(context, FilterCondition.class);
	}

	public static Dao<NewMailPush, String> getNotificationsDao(Context context) {
		return getDao(context, NewMailPush.class);
	}

	public static Dao<BannersContent, Integer> getAdvertisingContentDao(Context context) {
		return getDao(context, BannersContent.class);
	}

	public static Dao<AdvertisingBanner, Integer> getAdvertisingBannerDao(Context context) {
		return getDao(context, AdvertisingBanner.class);
	}

	public static Dao<AdsStatistic, Integer> getAdvertisingBannerStatisticDao(Context context) {
		return getDao(context, AdsStatistic.class);
	}

	public static Dao<AdvertisingSettingsImpl, Integer> getAdvertisingSettingsDao(Context context) {
		return getDao(context, AdvertisingSettingsImpl.class);
	}

	public static Dao<AdvertisingUrl, Integer> getAdvertisingUrlDao(Context context) {
		return getDao(context, AdvertisingUrl.class);
	}

	public static Dao<Phone, String> getPhonesDao(Context context) {
		return getDao(context, Phone.class);
	}

	public static Dao<MailThreadRepresentation, Integer> getThreadRepresentationDao(Context context) {
		return getDao(context, MailThreadRepresentation.class);
	}

	public static Dao<MailThread, Integer> getThreadDao(Context context) {
		return getDao(context, MailThread.class);
	}
}
