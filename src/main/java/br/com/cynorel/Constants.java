package br.com.cynorel;

/**
 * Constants used by the library.
 * 
 *
 */
public class Constants {
    /**
     * Tag for logging
     */
	public static final String TAG = "Moving Lib";

    /** Bundle extra with an Entity */
    public static final String EXTRA_ENTITY = "br.com.cynorel.entity";
    /** Bundle extra with one or more entities*/
    public static final String EXTRA_ENTITIES = "br.com.cynorel.entities";
    /** Bundle extra with an entity id (like property id)*/
    public static final String EXTRA_ENTITY_ID = "br.com.cynorel.entityId";
    /** Bundle extra with entity ids (like property ids)*/
    public static final String EXTRA_IDS = "br.com.cynorel.ids";
    /** Bundle extra with one or more Uris */
	public static final String EXTRA_URIS = "br.com.cynorel.uris";
    /** Bundle extra with position of something  */ 
	public static final String EXTRA_POSITION = "br.com.cynorel.position";
    /** Bundle extra with one ore more pictures */
	public static final String EXTRA_PICTURES = "br.com.cynorel.pictures";
	
	/** Extra value with tracker id **/
	public static final String EXTRA_TRACKER = "br.com.cynorel.tracker";
	
	/** Bundle extra containing data (can be a map) */
	public static final String EXTRA_DATA = "br.com.cynorel.data";
	
	/** Bundle extra with a company name  */ 
	public static final String EXTRA_COMPANY_NAME = "br.com.cynorel.companyName";
	/** Bundle extra with an e-mail  */ 
	public static final String EXTRA_EMAIL = "br.com.cynorel.email";
	/** Bundle extra with latitude  */ 
	public static final String EXTRA_LATITUDE = "br.com.cynorel.latitude";
	/** Bundle extra with longitude  */ 
	public static final String EXTRA_LONGITUDE = "br.com.cynorel.longitude";
	/** Bundle extra with flag for exact location  */ 
	public static final String EXTRA_EXACT_LOCATION = "br.com.cynorel.exactLocation";
}
