/*
 * Contract constants for the provider's three tables. Each nested class names the columns, MIME
 * types and default sort order that MovingProvider uses, and builds its content URI from the
 * authority string resource. The column strings are at once SQLite column names and projection-map
 * keys in MovingProvider, so a rename must match its CREATE TABLE statements and maps. Each
 * getContentUri path must also equal a pattern registered in MovingProvider.onCreate.
 */
package br.com.cynorel.content;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import br.com.cynorel.lib.R;

public final class Moving {

    private Moving() {}
    
    /**
     * Notification table columns; implementing BaseColumns supplies _ID and _COUNT.
     */
    public static final class NotificationDB implements BaseColumns {
        
    	private NotificationDB() {}

        /**
         * Cached URI shared by every caller. It is built on the first getContentUri call, and
         * because it is public and non-final, any assignment changes all later results.
         */
        public static Uri contentUri = null;
        
        public static final int CATEGORY_VISIT = 1;
        public static final int CATEGORY_BROADCAST = 2;
        
        /**
         * Returned by MovingProvider.getType for collection URIs and single-row URIs respectively.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.moving.notification";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.moving.notification";
        /**
         * MovingProvider.query applies this to collection URIs when the caller passes no sort
         * order, newest _id first.
         */
        public static final String DEFAULT_SORT_ORDER = "_id desc";
        
        public static final String REMOTE_ID = "remoteId";
        public static final String TITLE = "title";
        public static final String MESSAGE = "message";
        public static final String CATEGORY = "category";
        public static final String TARGET_URI = "targetUri";
        public static final String ENTITY = "entity";
        public static final String ENTITY_ID = "entityId";
        public static final String LATITUDE = "latitude";
        public static final String LONGITUDE = "longitude";
        public static final String VIEWED = "viewed";
        public static final String CREATED_DATE = "createdDate";
        
        public static Uri getContentUri(Context context) {
        	if (contentUri == null) {
        		String authority = context.getString(R.string.authority);
        		contentUri = Uri.parse("content://" + authority + "/notification");
        	}
        	
        	return contentUri;
        }
    	
    }
    
    
    /**
     * Agent contact columns. The URI path is agentContact, while the SQLite table is
     * agent_contact.
     */
    public static final class AgentContactDB implements BaseColumns {
        
    	private AgentContactDB() {}

        public static Uri contentUri = null;
        
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.moving.agentcontact";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.moving.agentcontact";
        /**
         * The largest remoteId comes first, the same order DatabaseFacade uses to find the maximum
         * remote id.
         */
        public static final String DEFAULT_SORT_ORDER = "remoteId desc";
        
        public static final String REMOTE_ID = "remoteId";
        public static final String CONTACT_NAME = "contactName";
        public static final String ENTITY = "entity";
        public static final String ENTITY_ID = "entityId";
        public static final String VIEWED = "viewed";
        public static final String CREATED_DATE = "createdDate";
        
        public static Uri getContentUri(Context context) {
        	if (contentUri == null) {
        		String authority = context.getString(R.string.authority);
        		contentUri = Uri.parse("content://" + authority + "/agentContact");
        	}
        	
        	return contentUri;
        }
    	
    }

    /**
     * Favorite table columns, including visit fields and a sync status flag.
     */
    public static final class FavoriteDB implements BaseColumns {
    	
    	private FavoriteDB() {}
    	
    	public static Uri contentUri = null;
    	
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.moving.favorite";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.moving.favorite";
        /**
         * Collection queries without a sort order come back ordered by title.
         */
        public static final String DEFAULT_SORT_ORDER = "title";
    	
        public static final String ENTITY = "entity";
        public static final String ENTITY_ID = "entityId";
        public static final String TITLE = "title";
        public static final String THUMB_URL = "thumbUrl";
        public static final String NEIGHBORHOOD = "neighborhood";
        public static final String CITY = "city";
        public static final String LATITUDE = "latitude";
        public static final String LONGITUDE = "longitude";
        public static final String PRICE = "price";
        public static final String AREA = "area";
        public static final String BEDROOMS = "bedrooms";
        public static final String VACANCIES = "vacancies";
        public static final String VISITED = "visited";
        public static final String VISIT_SCHEDULE = "visitSchedule";
        public static final String VISIT_EVALUATION = "visitEvaluation";
        public static final String VISIT_NOTES = "visitNotes";
        public static final String VISIT_NOTIFIED = "visitNotified";
        /**
         * Holds one of the four SYNC_STATUS_ values below. DatabaseFacade.getFavoriteByEntity
         * skips rows set to SYNC_STATUS_DELETED, so such rows are invisible to that lookup.
         */
        public static final String SYNC_STATUS = "syncStatus";
        public static final int SYNC_STATUS_SYNCHORNIZED = 0;
        public static final int SYNC_STATUS_INSERTED = 1;
        public static final int SYNC_STATUS_UPDATED = 2;
        public static final int SYNC_STATUS_DELETED = 3;
    	
        public static Uri getContentUri(Context context) {
        	if (contentUri == null) {
        		String authority = context.getString(R.string.authority);
        		contentUri = Uri.parse("content://" + authority + "/favorite");
        	}
        	
        	return contentUri;
        }
        
    }

}
