/*
 * Wraps every call the app makes to one HTTPS backend for property listings, agent and user
 * accounts, contacts, ads and favorites. Each public method builds a query string or form body,
 * executes it with a fresh Apache HttpClient configured by one of two shared static parameter
 * sets, and either returns the response body or nothing. Status codes pass through
 * endpoint-specific checks first, then through verifyHttpStatus. I/O failures go through
 * verifyIOException, so callers see localized ModelException messages. getInstance must be called
 * with a Context before anything else, because the messages and the company id come from that
 * Context's resources.
 */
package br.com.cynorel.content.model;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import br.com.cynorel.lib.R;
import br.com.cynorel.utils.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.sql.Date;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Process-wide singleton holding the Context and company id that every request needs. Most GET
 * endpoints funnel through the private get helper, while POST endpoints each build their own
 * client and entity.
 */
public class MovingRest {
	/**
	 * Each endpoint constant below is this base with a path appended, so changing the host or port
	 * here moves all requests at once.
	 */
	private static final String URL_BASE = "https://api.homes.example:8443";		
	private static final String URL_AGENT_ACTIVATE = URL_BASE + "/rest/agentActivate";
	private static final String URL_AGENT_AUTHENTICATE = URL_BASE + "/rest/agentAuthenticate";
	private static final String URL_AGENT_CHANGE_PASSWORD = URL_BASE + "/rest/agentChangePassword";		
	private static final String URL_AGENT_FORGOT_PASSWORD = URL_BASE + "/rest/agentForgotPassword";		
	private static final String URL_AGENT_GET_CONTACT = URL_BASE + "/rest/agentGetContact";
	private static final String URL_AGENT_LIST_CONTACT = URL_BASE + "/rest/agentListContact";
	private static final String URL_AGENT_ACCOUNT = URL_BASE + "/rest/agentAccount";
	private static final String URL_GET_AD = URL_BASE + "/rest/ad";
	private static final String URL_GET_COMPARE = URL_BASE + "/v4/compare";
	private static final String URL_GET_COMPANIES_AROUND = URL_BASE + "/rest/listCompaniesAround";
	/**
	 * These four constants already end in "?id=", so their callers append the numeric id directly
	 * and must join any further parameters with "&" rather than "?".
	 */
	private static final String URL_GET_FOR_RENT = URL_BASE + "/v5/getForRent?id=";		
	private static final String URL_GET_FOR_SALE = URL_BASE + "/v5/getForSale?id=";
	private static final String URL_GET_GEO_ADDRESS = URL_BASE + "/rest/geoAddress?id=";
	private static final String URL_GET_RELEASE = URL_BASE + "/v5/getRelease?id=";
	private static final String URL_GET_RELEASES_NEARBY = URL_BASE + "/v2/getReleasesNearby";
	private static final String URL_GET_STATISTICS = URL_BASE + "/rest/statistics";
	private static final String URL_LIST_FOR_RENT = URL_BASE + "/rest/listForRent";
	private static final String URL_LIST_FOR_RENT_POLYGON = URL_BASE + "/rest/listForRentInPolygon";
	private static final String URL_LIST_FOR_SALE = URL_BASE + "/rest/listForSale";
	private static final String URL_LIST_FOR_SALE_POLYGON = URL_BASE + "/rest/listForSaleInPolygon";
	private static final String URL_LIST_RELEASE = URL_BASE + "/rest/listRelease";
	private static final String URL_LIST_RELEASE_POLYGON = URL_BASE + "/rest/listReleaseInPolygon";					
	private static final String URL_SEND_CONTACT = URL_BASE + "/rest/contact";
	private static final String URL_SEND_REGISTER = URL_BASE + "/rest/sendRegister";
	private static final String URL_STORE_DEVICE = URL_BASE + "/rest/storeDevice";
	private static final String URL_SUGGEST_PRICE = URL_BASE + "/v2/suggestPrice";
	private static final String URL_SUGGEST = URL_BASE + "/rest/suggest";
	private static final String URL_SYNC_USER_FAVORITES = URL_BASE + "/rest/syncUserFavorites";		
	private static final String URL_USER_AUTHENTICATE = URL_BASE + "/rest/userAuthenticate";
	private static final String URL_USER_ACCOUNT = URL_BASE + "/rest/userAccount";
	private static final String URL_USER_CHANGE_PASSWORD = URL_BASE + "/rest/userChangePassword";
	private static final String URL_USER_FORGOT_PASSWORD = URL_BASE + "/rest/userForgotPassword";		
	private static final String URL_USER_FACEBOOK_LOGIN = URL_BASE + "/rest/userFacebookLogin";		
	private static final String URL_USER_GOOGLE_PLUS_LOGIN = URL_BASE + "/rest/userGooglePlusLogin";
	
	/**
	 * Created lazily by getInstance on the first call and never replaced afterwards.
	 */
	private static MovingRest me;
	/**
	 * Used for requests that read a response body: 10 s to connect and a 20 s socket read timeout.
	 */
	private static final HttpParams httpWithData;
	/**
	 * Used mostly for POSTs whose body is not read. Only the 10 s connect timeout is set on it,
	 * with no socket read timeout.
	 */
	private static final HttpParams httpNoData;		
	/**
	 * Kept for resolving error-message and company-id string resources. It is the Context passed
	 * on the very first getInstance call.
	 */
	private Context context;
	/**
	 * Read once at construction and sent as the companyId parameter by most endpoints, so a
	 * resource change needs a new process to take effect.
	 */
	private String companyId;
	
	static {
		// Runs once at class load. The two parameter objects are then shared by every
		// DefaultHttpClient the class creates, so editing them affects all requests.
		httpWithData = new BasicHttpParams();
		httpNoData = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpWithData, 10000);
		HttpConnectionParams.setConnectionTimeout(httpNoData, 10000);
		HttpConnectionParams.setSoTimeout(httpWithData, 20000);
		// Copies the platform's http.agent system property as the User-Agent so the backend sees
		// the same agent string as other HTTP traffic from the device.
		httpWithData.setParameter("http.useragent", System.getProperty("http.agent"));
		httpNoData.setParameter("http.useragent", System.getProperty("http.agent"));
	}
	
	/**
	 * Private so that instances come only from getInstance.
	 */
	private MovingRest(Context context) {
		this.context = context;
		this.companyId = context.getString(R.string.app_company_id);
	}
	
	/**
	 * Returns the single instance. Any Context passed after the first call is ignored, because the
	 * stored one is never updated.
	 */
	public static MovingRest getInstance(Context context) {
		if (me == null)
			me = new MovingRest(context);
		return me;
	}

	/**
	 * Posts the email to the activation endpoint. Success is silent; 401, 403 and 409 map to
	 * agent-not-found, disabled and already-activated messages before the generic status check
	 * runs.
	 */
	public void agentActivateAccount(final String email) throws ModelException {
		try {
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);					
			nameValuePairs.add(new BasicNameValuePair("companyId", context.getString(R.string.app_company_id)));
			nameValuePairs.add(new BasicNameValuePair("email", email));				
			HttpClient httpClient = new DefaultHttpClient(httpNoData);
			HttpPost httpPost = new HttpPost(URL_AGENT_ACTIVATE);
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse httpResponse = httpClient.execute(httpPost);			
			// The specific codes are tested before verifyHttpStatus because that method would turn
			// 401 and 403 into a generic unauthorized error and 409 into a bad-request error.
			int status = httpResponse.getStatusLine().getStatusCode();
			if (status == 401) 
				throw new ModelException(context.getString(R.string.error_agent_not_found));
			if (status == 403) 
				throw new ModelException(context.getString(R.string.error_agent_disabled));
			if (status == 409) 
				throw new ModelException(context.getString(R.string.error_agent_activated));
			verifyHttpStatus(httpResponse);						
		} catch (IOException e) {
			// verifyIOException always throws, so a network failure surfaces as a ModelException
			// with a timeout, connection or raw message.
			verifyIOException(e);
		}
	}
	
	/**
	 * Posts credentials and returns the whole response body decoded as UTF-8, read fully by
	 * AppUtils.readString. A 401 means wrong credentials and a 403 means a disabled agent.
	 */
	public String agentAuthenticate(String email, String password) throws ModelException {
		try {
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("companyId", companyId));
			nameValuePairs.add(new BasicNameValuePair("email", email));
			nameValuePairs.add(new BasicNameValuePair("password", password));
			HttpClient httpClient = new DefaultHttpClient(httpWithData);
			HttpPost httpPost = new HttpPost(URL_AGENT_AUTHENTICATE);
			// The form is encoded as UTF-8 so that non-ASCII passwords and emails reach the server
			// unchanged.
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			HttpResponse httpResponse = httpClient.execute(httpPost);
			int status = httpResponse.getStatusLine().getStatusCode();
			if (status == 401) 
				throw new ModelException(context.getString(R.string.error_invalid_username_or_password));
			if (status == 403) 
				throw new ModelException(context.getString(R.string.error_agent_disabled));
			verifyHttpStatus(httpResponse);
			InputStream is = httpResponse.getEntity().getContent();			
			return AppUtils.readString(is, Charset.forName("utf-8"));			
		} catch (IOException e) {
			verifyIOException(e);						
		}
		// Reached only if no exception and no return happened. Since verifyIOException always
		// throws, callers in practice get either a string or an exception.
		return null;
	}	
	
	/**
	 * A 403 here means the current password was rejected, so it gets its own message instead of
	 * the generic unauthorized one. Any other failure status goes to verifyHttpStatus.
	 */
	public void agentChangePassword(String authToken, String currentPassword, String newPassword) throws ModelException {
		try {
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
			nameValuePairs.add(new BasicNameValuePair("companyId", companyId));
			nameValuePairs.add(new BasicNameValuePair("authToken", authToken));
			nameValuePairs.add(new BasicNameValuePair("currentPassword", currentPassword));
			nameValuePairs.add(new BasicNameValuePair("newPassword", newPassword));
			HttpClient httpClient = new DefaultHttpClient(httpNoData);
			HttpPost httpPost = new HttpPost(URL_AGENT_CHANGE_PASSWORD);
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			HttpResponse httpResponse = httpClient.execute(httpPost);
			if (httpResponse.getStatusLine().getStatusCode() == 403)
				throw new ModelException(context.getString(R.string.error_invalid_current_password));
			verifyHttpStatus(httpResponse);						
		} catch (IOException e) {
			verifyIOException(e);						
		}
	}
	
	/**
	 * Requests a password reset email. 401 is user-not-found, 403 is a disabled agent, and 409 is
	 * an account not yet activated.
	 */
	public void agentForgotPassword(String email) throws ModelException {
		try {
			final ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("companyId", companyId));
			nameValuePairs.add(new BasicNameValuePair("email", email));			
			HttpClient httpClient = new DefaultHttpClient(httpNoData);
			HttpPost httpPost = new HttpPost(URL_AGENT_FORGOT_PASSWORD);
			// No charset argument is passed here, so the form uses the library's default encoding
			// instead of the explicit UTF-8 used for authentication.
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse httpResponse = httpClient.execute(httpPost);			
			int status = httpResponse.getStatusLine().getStatusCode();
			if (status == 401) 
				throw new ModelException(context.getString(R.string.error_user_not_found));
			if (status == 403) 
				throw new ModelException(context.getString(R.string.error_agent_disabled));
			if (status == 409) 
				throw new ModelException(context.getString(R.string.error_agent_not_activated));
			verifyHttpStatus(httpResponse);						
		} catch (IOException e) {
			verifyIOException(e);						
		}
	}
	
	/**
	 * GETs the agent profile and hands back the raw response stream; the caller must read and
	 * close it. A 403 is reported as a disabled agent.
	 */
	public InputStream agentGetAccount(String authToken) throws ModelException {
		try {
			// Only the token is URL-encoded. companyId comes from a resource string and is
			// appended as is.
			String url = URL_AGENT_ACCOUNT + "?companyId=" + companyId + "&authToken=" +
				URLEncoder.encode(authToken, "UTF-8");
			HttpClient httpClient = new DefaultHttpClient(httpWithData);
			HttpGet httpGet = new HttpGet(url);
			HttpResponse httpResponse = httpClient.execute(httpGet);
			if (httpResponse.getStatusLine().getStatusCode() == 403)
				throw new ModelException(context.getString(R.string.error_agent_disabled));
			verifyHttpStatus(httpResponse);
			return httpResponse.getEntity().getContent();
		} catch (IOException e) {
			verifyIOException(e);						
		}		
		return null;
	}
	
	/**
	 * Fetches one contact by numeric id for the authenticated agent and returns the unread body
	 * stream. A 403 becomes the disabled-agent message.
	 */
	public InputStream agentGetContact(String authToken, long id) throws ModelException {
		try {
			String url = URL_AGENT_GET_CONTACT + "?authToken=" + URLEncoder.encode(authToken, "UTF-8") + "&id=" + id;
			HttpClient httpClient = new DefaultHttpClient(httpWithData);
			HttpGet httpGet = new HttpGet(url);					
			HttpResponse httpResponse = httpClient.execute(httpGet);
			if (httpResponse.getStatusLine().getStatusCode() == 403)
				throw new ModelException(context.getString(R.string.error_agent_disabled));
			verifyHttpStatus(httpResponse);						
			return httpResponse.getEntity().getContent();
		} catch (IOException e) {
			verifyIOException(e);						
		}
		return null;
	}
	
	/**
	 * Lists contacts, optionally bounded by id. Either bound may be null and is then left out. For
	 * example, idMin=5 and idMax=null produce "?authToken=<encoded>&minId=5" with no maxId.
	 */
	public InputStream agentListContact(String authToken, Long idMin, Long idMax) throws ModelException {
		try {
			StringBuilder url = new StringBuilder(URL_AGENT_LIST_CONTACT);
			url.append("?authToken=");
			url.append(URLEncoder.encode(authToken, "UTF-8"));
			if (idMin != null) {
				url.append("&minId=");
				url.append(idMin);
			}
			if (idMax != null) {
				url.append("&maxId=");
				url.append(idMax);
			}
			HttpClient httpClient = new DefaultHttpClient(httpWithData);
			HttpGet httpGet = new HttpGet(url.toString());					
			HttpResponse httpResponse = httpClient.execute(httpGet);
			if (httpResponse.getStatusLine().getStatusCode() == 403)
				throw new ModelException(context.getString(R.string.error_agent_disabled));					
			verifyHttpStatus(httpResponse);						
			return httpResponse.getEntity().getContent();
		} catch (IOException e) {
			verifyIOException(e);						
		}
		return null;
	}
	
	/**
	 * Posts profile changes; the name is always sent, while phone and birthday are optional. The
	 * response body is ignored, and only the status is checked.
	 */
	public void agentUpdateAccount(String authToken, String name, String phone, Date birthday) 
			throws ModelException {
		try {
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
			nameValuePairs.add(new BasicNameValuePair("companyId", companyId));
			nameValuePairs.add(new BasicNameValuePair("authToken", authToken));
			nameValuePairs.add(new BasicNameValuePair("name", name));				
			// TextUtils.isEmpty treats both null and "" as absent, so an empty phone is omitted
			// rather than sent blank.
			if (!TextUtils.isEmpty(phone))
				nameValuePairs.add(new BasicNameValuePair("phone", phone));
			// java.sql.Date.toString yields the yyyy-mm-dd form, which is what gets posted as the
			// birthday.
			if (birthday != null)
				nameValuePairs.add(new BasicNameValuePair("birthday", birthday.toString()));
			HttpClient httpClient = new DefaultHttpClient(httpNoData);
			HttpPost httpPost = new HttpPost(URL_AGENT_ACCOUNT);
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse httpResponse = httpClient.execute(httpPost);
			verifyHttpStatus(httpResponse);
		} catch (IOException e) {
			verifyIOException(e);						
		}
	}
	
	/**
	 * Requests an ad sized to the screen width from MovingRestContext, adding the location when
	 * one is known. It returns the body as a UTF-8 string, or null when the server answers 204.
	 */
	public String getAd() throws ModelException {		
		try {
			// MovingRestContext is a separate singleton that supplies width and location, so it
			// must be populated before ads are requested or the defaults are sent.
			MovingRestContext movingCtx = MovingRestContext.getInstance();		
			StringBuilder url = new StringBuilder();
			url.append(URL_GET_AD);
			url.append("?companyId=").append(companyId);
			url.append("&width=").append(movingCtx.getWidth());
			if (movingCtx.hasLocation()) {
				url.append("&latitude=").append(movingCtx.getLatitude());
				url.append("&longitude=").append(movingCtx.getLongitude());				
			}
			HttpClient httpClient = new DefaultHttpClient(httpWithData);
			HttpGet httpGet = new HttpGet(url.toString());
			HttpResponse httpResponse = httpClient.execute(httpGet);
			StatusLine status = httpResponse.getStatusLine();								
			// 204 (no content) means there is no ad to show
			if (status.getStatusCode() != 204) {
				// Error statuses still throw here; any code below 400 other than 204 falls through
				// to reading the body.
				verifyHttpStatus(httpResponse);				
				InputStream is = httpResponse.getEntity().getContent();
				// The body is first collected as raw bytes and decoded only once at the end, so a
				// multi-byte UTF-8 character split across two 2048-byte reads is still decoded
				// correctly.
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buffer = new byte[2048];
				int len;			
				// read returns -1 at end of stream, which ends the loop; a zero return cannot
				// occur with a non-empty buffer.
				while ((len = is.read(buffer)) > 0)
					bos.write(buffer, 0, len);
				return bos.toString("UTF-8");
			}						
		} catch (IOException e) {
			verifyIOException(e);						
		}
		// Reached for a 204 response, which is the normal no-ad case, so callers must handle null.
		return null;			
	}
	
	/**
	 * Builds two parallel comma-separated lists. For example, entities {1,2} with ids {10,20}
	 * gives "?entities=1,2&ids=10,20". Both loops are bounded by entities.length.
	 */
	public InputStream getCompare(int[] entities, long[] ids) throws ModelException {
		StringBuilder url = new StringBuilder();
		url.append(URL_GET_COMPARE);
		url.append("?entities=");		
		// The comma goes after every element except the last: i + 1 < len is false only when i is
		// the final index.
		for (int i = 0, len = entities.length; i < len; ++i) {
			url.append(entities[i]);			
			if (i + 1 < len)
				url.append(",");
		}
		url.append("&ids=");
		for (int i = 0, len = entities.length; i < len; ++i) {
			url.append(ids[i]);
			if (i + 1 < len)
				url.append(",");
		}				
		return get(url.toString());
	}
	
	/**
	 * Coordinates go through StringBuilder.append(double), and the action text is appended
	 * unencoded. The response stream comes back from get.
	 */
	public InputStream getCompaniesAround(double lat, double lng, String action) 
			throws ModelException, IOException {
		StringBuilder url = new StringBuilder(URL_GET_COMPANIES_AROUND);
		url.append("?latitude=").append(lat);
		url.append("&longitude=").append(lng);
		url.append("&action=").append(action);
		return get(url.toString());
	}
	
	/**
	 * The id completes the "?id=" already in the constant. The optional token is URL-encoded and
	 * joined with "&". A null token sends an anonymous request.
	 */
	public InputStream getForRent(long id, String authToken) throws ModelException, IOException {
		String url = URL_GET_FOR_RENT + id;
		if (authToken != null)
			url += "&authToken=" + URLEncoder.encode(authToken, "UTF-8");
		return get(url);		
	}
	
	public InputStream getForSale(long id, String authToken) throws ModelException, IOException {
		String url = URL_GET_FOR_SALE + id;
		if (authToken != null)
			url += "&authToken=" + URLEncoder.encode(authToken, "UTF-8");
		return get(url);		
	}
	
	/**
	 * The only query parameter is the id appended to the constant's "?id=".
	 */
	public InputStream getGeoAddress(long id) throws ModelException, IOException {
		return get(URL_GET_GEO_ADDRESS + id);
	}
	
	/**
	 * Same shape as getForRent and getForSale: the id comes first, then the token only when it is
	 * non-null.
	 */
	public InputStream getRelease(long id, String authToken) throws ModelException, IOException {
		String url = URL_GET_RELEASE + id;
		if (authToken != null)
			url += "&authToken=" + URLEncoder.encode(authToken, "UTF-8");		
		return get(url);
	}		
	
	/**
	 * Identifies the target by entity type and id together with the company. The caller reads and
	 * closes the returned stream.
	 */
	public InputStream getReleasesNearby(int entity, long id) throws ModelException, IOException {
		StringBuilder url = new StringBuilder(URL_GET_RELEASES_NEARBY);
		url.append("?companyId=").append(companyId);
		url.append("&entity=").append(entity);
		url.append("&entityId=").append(id);
		return get(url.toString());
	}
	
	/**
	 * Passes a radius with the entity type and id; the units of radius are whatever the server
	 * expects, since nothing here converts it.
	 */
	public InputStream getStatistics(int entity, long id, int radius) 
			throws ModelException, IOException {
		StringBuilder url = new StringBuilder();
		url.append(URL_GET_STATISTICS);
		url.append("?companyId=").append(companyId);
		url.append("&entity=").append(entity);
		url.append("&entityId=").append(id);
		url.append("&radius=").append(radius);
		return get(url.toString());
	}
	
	/**
	 * Queries one page inside a latitude/longitude bounding box. Each Integer filter is optional
	 * and omitted when null, so passing only priceMax=2000 adds just "&priceMax=2000" after the
	 * fixed parameters.
	 */
	public InputStream listForRent(int page, int pageSize,
			double latMin, double latMax, double lngMin, double lngMax, 
			Integer category, Integer priceMin, Integer priceMax, 
			Integer areaMin, Integer areaMax, Integer bedroomsMin, Integer bedroomsMax, 
			Integer vacanciesMin, Integer vacanciesMax, Integer condominium, 
			String order, String authToken) throws ModelException, IOException {
		StringBuilder url = new StringBuilder();
		url.append(URL_LIST_FOR_RENT);
		url.append("?companyId=").append(companyId);
		url.append("&page=").append(page);
		url.append("&pageSize=").append(pageSize);
		url.append("&latMin=").append(latMin);
		url.append("&latMax=").append(latMax);
		url.append("&lngMin=").append(lngMin);
		url.append("&lngMax=").append(lngMax);		
		// Unlike the filters, order is always appended, even when null.
		url.append("&order=").append(order);		
		if (category != null)
			url.append("&category=").append(category);
		if (priceMin != null)
			url.append("&priceMin=").append(priceMin);
		if (priceMax != null)
			url.append("&priceMax=").append(priceMax);
		if (areaMin != null)
			url.append("&areaMin=").append(areaMin);
		if (areaMax != null)
			url.append("&areaMax=").append(areaMax);
		if (bedroomsMin != null)
			url.append("&bedroomsMin=").append(bedroomsMin);
		if (bedroomsMax != null)
			url.append("&bedroomsMax=").append(bedroomsMax);
		if (vacanciesMin != null)
			url.append("&vacanciesMin=").append(vacanciesMin);
		if (vacanciesMax != null)
			url.append("&vacanciesMax=").append(vacanciesMax);
		if (condominium != null)
			url.append("&condominium=").append(condominium);
		// The token is the only value here that is URL-encoded; the numeric filters need no
		// encoding.
		if (authToken != null)
			url.append("&authToken=" + URLEncoder.encode(authToken, "UTF-8"));
		return get(url.toString());
	}
	
	/**
	 * Polygon variant of listForRent: paging is by start item rather than page number, and the
	 * area is a polygon string instead of a bounding box. The filters are the same optional ones.
	 */
	public InputStream listForRentInPolygon(int start, int limit, String polygon, 
			Integer category, Integer priceMin, Integer priceMax, Integer areaMin, Integer areaMax, 
			Integer bedroomsMin, Integer bedroomsMax, Integer vacanciesMin, Integer vacanciesMax, 
			Integer condominium, String order, String authToken) 
			throws ModelException, IOException {
		StringBuilder url = new StringBuilder();
		url.append(URL_LIST_FOR_RENT_POLYGON);
		url.append("?companyId=").append(companyId);
		// The parameter name is startItem, not page, so start counts items: start=40 with limit=20
		// asks for the third block of twenty.
		url.append("&startItem=").append(start);
		url.append("&pageSize=").append(limit);
		// The polygon text is URL-encoded because it can contain commas, spaces or other reserved
		// characters.
		url.append("&polygon=").append(URLEncoder.encode(polygon, "UTF-8"));
		url.append("&order=").append(order);
		if (category != null)
			url.append("&category=").append(category);
		if (priceMin != null)
			url.append("&priceMin=").append(priceMin);
		if (priceMax != null)
			url.append("&priceMax=").append(priceMax);
		if (areaMin != null)
			url.append("&areaMin=").append(areaMin);
		if (areaMax != null)
			url.append("&areaMax=").append(areaMax);
		if (bedroomsMin != null)
			url.append("&bedroomsMin=").append(bedroomsMin);
		if (bedroomsMax != null)
			url.append("&bedroomsMax=").append(bedroomsMax);
		if (vacanciesMin != null)
			url.append("&vacanciesMin=").append(vacanciesMin);
		if (vacanciesMax != null)
			url.append("&vacanciesMax=").append(vacanciesMax);
		if (condominium != null)
			url.append("&condominium=").append(condominium);
		if (authToken != null)
			url.append("&authToken=" + URLEncoder.encode(authToken, "UTF-8"));
		return get(url.toString());
	}	
	
	/**
	 * Same query shape as listForRent but against the for-sale endpoint; optional filters are
	 * omitted when null.
	 */
	public InputStream listForSale(int page, int pageSize,
			double latMin, double latMax, double lngMin, double lngMax, 
			Integer category, Integer priceMin, Integer priceMax, 
			Integer areaMin, Integer areaMax, Integer bedroomsMin, Integer bedroomsMax, 
			Integer vacanciesMin, Integer vacanciesMax, Integer condominium, 
			String order, String authToken) throws ModelException, IOException {
		StringBuilder url = new StringBuilder();
		url.append(URL_LIST_FOR_SALE);
		url.append("?companyId=").append(companyId);
		url.append("&page=").append(page);
		url.append("&pageSize=").append(pageSize);
		url.append("&latMin=").append(latMin);
		url.append("&latMax=").append(latMax);
		url.append("&lngMin=").append(lngMin);
		url.append("&lngMax=").append(lngMax);		
		url.append("&order=").append(order);		
		if (category != null)
			url.append("&category=").append(category);
		if (priceMin != null)
			url.append("&priceMin=").append(priceMin);
		if (priceMax != null)
			url.append("&priceMax=").append(priceMax);
		if (areaMin != null)
			url.append("&areaMin=").append(areaMin);
		if (areaMax != null)
			url.append("&areaMax=").append(areaMax);
		if (bedroomsMin != null)
			url.append("&bedroomsMin=").append(bedroomsMin);
		if (bedroomsMax != null)
			url.append("&bedroomsMax=").append(bedroomsMax);
		if (vacanciesMin != null)
			url.append("&vacanciesMin=").append(vacanciesMin);
		if (vacanciesMax != null)
			url.append("&vacanciesMax=").append(vacanciesMax);
		if (condominium != null)
			url.append("&condominium=").append(condominium);
		if (authToken != null)
			url.append("&authToken=" + URLEncoder.encode(authToken, "UTF-8"));
		return get(url.toString());
	}
	
	/**
	 * Same as listForRentInPolygon but against the for-sale polygon endpoint, with identical
	 * paging and filter rules.
	 */
	public InputStream listForSaleInPolygon(int start, int limit, String polygon, 
			Integer category, Integer priceMin, Integer priceMax, Integer areaMin, Integer areaMax, 
			Integer bedroomsMin, Integer bedroomsMax, Integer vacanciesMin, Integer vacanciesMax, 
			Integer condominium, String order, String authToken) 
			throws ModelException, IOException {
		StringBuilder url = new StringBuilder();
		url.append(URL_LIST_FOR_SALE_POLYGON);
		url.append("?companyId=").append(companyId);
		url.append("&startItem=").append(start);
		url.append("&pageSize=").append(limit);
		url.append("&polygon=").append(URLEncoder.encode(polygon, "UTF-8"));
		url.append("&order=").append(order);
		if (category != null)
			url.append("&category=").append(category);
		if (priceMin != null)
			url.append("&priceMin=").append(priceMin);
		if (priceMax != null)
			url.append("&priceMax=").append(priceMax);
		if (areaMin != null)
			url.append("&areaMin=").append(areaMin);
		if (areaMax != null)
			url.append("&areaMax=").append(areaMax);
		if (bedroomsMin != null)
			url.append("&bedroomsMin=").append(bedroomsMin);
		if (bedroomsMax != null)
			url.append("&bedroomsMax=").append(bedroomsMax);
		if (vacanciesMin != null)
			url.append("&vacanciesMin=").append(vacanciesMin);
		if (vacanciesMax != null)
			url.append("&vacanciesMax=").append(vacanciesMax);
		if (condominium != null)
			url.append("&condominium=").append(condominium);
		if (authToken != null)
			url.append("&authToken=" + URLEncoder.encode(authToken, "UTF-8"));
		return get(url.toString());
	}
	
	/**
	 * Release listing in a bounding box. It adds an optional status filter and takes car-count
	 * bounds in place of vacancies.
	 */
	public InputStream listRelease(int page, int pageSize,
			double latMin, double latMax, double lngMin, double lngMax, 
			Integer category, Integer status, Integer priceMin, Integer priceMax, 
			Integer areaMin, Integer areaMax, Integer bedroomsMin, Integer bedroomsMax, 
			Integer carsMin, Integer carsMax, String order, String authToken) 
					throws ModelException, IOException {
		StringBuilder url = new StringBuilder();
		url.append(URL_LIST_RELEASE);
		url.append("?companyId=").append(companyId);
		url.append("&page=").append(page);
		url.append("&pageSize=").append(pageSize);
		url.append("&latMin=").append(latMin);
		url.append("&latMax=").append(latMax);
		url.append("&lngMin=").append(lngMin);
		url.append("&lngMax=").append(lngMax);		
		url.append("&order=").append(order);		
		if (category != null)
			url.append("&category=").append(category);
		// The status filter exists only on the release endpoints and is sent only when non-null.
		if (status != null)
			url.append("&status=").append(status);
		if (priceMin != null)
			url.append("&priceMin=").append(priceMin);
		if (priceMax != null)
			url.append("&priceMax=").append(priceMax);
		if (areaMin != null)
			url.append("&areaMin=").append(areaMin);
		if (areaMax != null)
			url.append("&areaMax=").append(areaMax);
		if (bedroomsMin != null)
			url.append("&bedroomsMin=").append(bedroomsMin);
		if (bedroomsMax != null)
			url.append("&bedroomsMax=").append(bedroomsMax);
		// The car bounds travel under the vacanciesMin and vacanciesMax parameter names, the same
		// names the rent and sale listings use.
		if (carsMin != null)
			url.append("&vacanciesMin=").append(carsMin);
		if (carsMax != null)
			url.append("&vacanciesMax=").append(carsMax);
		if (authToken != null)
			url.append("&authToken=" + URLEncoder.encode(authToken, "UTF-8"));
		return get(url.toString());
	}
	
	/**
	 * Polygon variant of listRelease, combining startItem paging and an encoded polygon with the
	 * release-only status filter.
	 */
	public InputStream listReleaseInPolygon(int start, int limit, String polygon, 
			Integer category, Integer status, Integer priceMin, Integer priceMax, 
			Integer areaMin, Integer areaMax, Integer bedroomsMin, Integer bedroomsMax, 
			Integer carsMin, Integer carsMax, String order, String authToken) 
			throws ModelException, IOException {
		StringBuilder url = new StringBuilder();
		url.append(URL_LIST_RELEASE_POLYGON);
		url.append("?companyId=").append(companyId);
		url.append("&startItem=").append(start);
		url.append("&pageSize=").append(limit);
		url.append("&polygon=").append(URLEncoder.encode(polygon, "UTF-8"));
		url.append("&order=").append(order);
		if (category != null)
			url.append("&category=").append(category);
		if (status != null)
			url.append("&status=").append(status);
		if (priceMin != null)
			url.append("&priceMin=").append(priceMin);
		if (priceMax != null)
			url.append("&priceMax=").append(priceMax);
		if (areaMin != null)
			url.append("&areaMin=").append(areaMin);
		if (areaMax != null)
			url.append("&areaMax=").append(areaMax);
		if (bedroomsMin != null)
			url.append("&bedroomsMin=").append(bedroomsMin);
		if (bedroomsMax != null)
			url.append("&bedroomsMax=").append(bedroomsMax);
		if (carsMin != null)
			url.append("&vacanciesMin=").append(carsMin);
		if (carsMax != null)
			url.append("&vacanciesMax=").append(carsMax);
		if (authToken != null)
			url.append("&authToken=" + URLEncoder.encode(authToken, "UTF-8"));
		return get(url.toString());
	}
	
	/**
	 * Posts a contact message tied to an entity type and id. Nothing is returned; a non-error
	 * status means the message was accepted.
	 */
	public void sendContact(int entity, long entityId, String name, String phone, String email, 
			String message) throws ModelException, IOException {
		try {
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(7);
			nameValuePairs.add(new BasicNameValuePair("companyId", companyId));
			nameValuePairs.add(new BasicNameValuePair("name", name));
			nameValuePairs.add(new BasicNameValuePair("phone", phone));
			nameValuePairs.add(new BasicNameValuePair("email", email));
			nameValuePairs.add(new BasicNameValuePair("message", message));
			nameValuePairs.add(new BasicNameValuePair("entity", String.valueOf(entity)));
			nameValuePairs.add(new BasicNameValuePair("entityId", String.valueOf(entityId)));		
			HttpClient httpClient = new DefaultHttpClient(httpNoData);
			HttpPost httpPost = new HttpPost(URL_SEND_CONTACT);
			// No charset is given, so the library default encodes the name and message fields.
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse httpResponse = httpClient.execute(httpPost);
			verifyHttpStatus(httpResponse);
		} catch (IOException e) {
			verifyIOException(e);						
		}
	}
	
	/**
	 * Posts a property registration built from RegisterRealty plus the sender's details. The
	 * optional bedrooms, area and price are included only when non-null.
	 */
	public void sendRegister(RegisterRealty register, String name, String phone, String email,
			String message) throws ModelException, IOException {
		try {			
			// Action 0 is sent as "forSale"; any other value, not only 1, is sent as "forRent".
			String action = register.action == 0 ? "forSale" : "forRent";			
			String lat = String.valueOf(register.latitude);
			String lng = String.valueOf(register.longitude);
			// The selected company ids are flattened into one string by AppUtils.arrayToString and
			// sent as a single form field.
			String companyIds = AppUtils.arrayToString(register.companyIds);
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(14);
			nameValuePairs.add(new BasicNameValuePair("companyId", companyId));
			nameValuePairs.add(new BasicNameValuePair("name", name));
			nameValuePairs.add(new BasicNameValuePair("phone", phone));
			nameValuePairs.add(new BasicNameValuePair("email", email));
			nameValuePairs.add(new BasicNameValuePair("message", message));
			nameValuePairs.add(new BasicNameValuePair("action", action));
			nameValuePairs.add(new BasicNameValuePair("category", register.categoryName));
			nameValuePairs.add(new BasicNameValuePair("address", register.address));
			nameValuePairs.add(new BasicNameValuePair("latitude", lat));
			nameValuePairs.add(new BasicNameValuePair("longitude", lng));
			nameValuePairs.add(new BasicNameValuePair("companyIds", companyIds));
			if (register.bedrooms != null)
				nameValuePairs.add(new BasicNameValuePair("bedrooms", register.bedrooms.toString()));
			if (register.area != null)
				nameValuePairs.add(new BasicNameValuePair("area", register.area.toString()));
			if (register.price != null)
				nameValuePairs.add(new BasicNameValuePair("price", register.price.toString()));
			HttpClient httpClient = new DefaultHttpClient(httpNoData);
			HttpPost httpPost = new HttpPost(URL_SEND_REGISTER);
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse httpResponse = httpClient.execute(httpPost);
			verifyHttpStatus(httpResponse);
		} catch (IOException e) {
			verifyIOException(e);						
		}				
	}
	
	/**
	 * Registers the device id with so=1 through get and returns the server's response stream. The
	 * deviceId is appended as given.
	 */
	public InputStream storeDevice(String deviceId) throws ModelException, IOException {
		return get(URL_STORE_DEVICE + "?so=1&companyId=" + companyId + "&deviceId=" + deviceId);
	}
	
	/**
	 * Requests a price estimate for a category at a coordinate. Area and bedrooms refine the query
	 * only when non-null.
	 */
	public InputStream suggestPrice(int entity, int type, double lat, double lng,
			Integer area, Integer bedrooms) throws ModelException, IOException {
		StringBuilder url = new StringBuilder();
		url.append(URL_SUGGEST_PRICE);
		url.append("?entity=").append(entity);
		url.append("&category=").append(type);
		url.append("&latitude=").append(lat);
		url.append("&longitude=").append(lng);
		if (area != null)
			url.append("&area=").append(area);
		if (bedrooms != null)
			url.append("&bedrooms=").append(bedrooms);
		return get(url.toString());
	}
	
	/**
	 * Autocomplete query. The entity type and the optional location come from the
	 * MovingRestContext singleton, and the search text is URL-encoded.
	 */
	public InputStream suggest(String text) throws ModelException, IOException {
		MovingRestContext movingCtx = MovingRestContext.getInstance();
		StringBuilder url = new StringBuilder();
		url.append(URL_SUGGEST);
		url.append("?companyId=").append(companyId);
		url.append("&entity=").append(movingCtx.getEntity());
		url.append("&q=").append(URLEncoder.encode(text, "UTF-8"));
		if (movingCtx.hasLocation()) {
			url.append("&latitude=").append(movingCtx.getLatitude());
			url.append("&longitude=").append(movingCtx.getLongitude());
		}			
		return get(url.toString());		
	}
	
	/**
	 * Uploads the local favorites JSON file as multipart together with the last sync marker, and
	 * returns the server's response stream for the caller to merge.
	 */
	public InputStream syncFavorites(String authToken, String lastSync, File json) 
			throws ModelException, IOException {
		// Built before the try block, so an encoding failure here propagates as a raw IOException
		// instead of going through verifyIOException.
		String url = URL_SYNC_USER_FAVORITES + 
			"?companyId=" + companyId +
			"&authToken=" + URLEncoder.encode(authToken, "UTF-8");
		try {
			Charset utf8 = Charset.forName("utf-8");
			// BROWSER_COMPATIBLE mode makes the multipart headers look like a browser form upload,
			// which servers parsing standard form posts expect.
			MultipartEntity multipart = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			// The marker is sent as a UTF-8 text part.
			multipart.addPart("lastSync", new StringBody(lastSync, utf8));
			// The file part carries an application/json content type, and its bytes are streamed
			// from the file as sent.
			multipart.addPart("json", new FileBody(json, "application/json"));		
			HttpClient httpClient = new DefaultHttpClient(httpNoData);
			HttpPost httpPost = new HttpPost(url);
			httpPost.setEntity(multipart);
			HttpResponse httpResponse = httpClient.execute(httpPost);
			verifyHttpStatus(httpResponse);
			// The returned stream belongs to the response, so the caller must consume and close
			// it.
			return httpResponse.getEntity().getContent();
		} catch (IOException e) {
			verifyIOException(e);						
		}
		return null;
	}
	
	/**
	 * Posts user credentials as UTF-8 and returns the body as a string. A 401 gets the
	 * invalid-credentials message instead of the generic unauthorized one.
	 */
	public String userAuthenticate(String email, String password) throws ModelException, IOException {
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		nameValuePairs.add(new BasicNameValuePair("companyId", companyId));
		nameValuePairs.add(new BasicNameValuePair("email", email));
		nameValuePairs.add(new BasicNameValuePair("password", password));
		try {
			HttpClient httpClient = new DefaultHttpClient(httpWithData);
			HttpPost httpPost = new HttpPost(URL_USER_AUTHENTICATE);
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			HttpResponse httpResponse = httpClient.execute(httpPost);
			if (httpResponse.getStatusLine().getStatusCode() == 401)
				throw new ModelException(context.getString(R.string.error_invalid_username_or_password));						
			verifyHttpStatus(httpResponse);
			InputStream is = httpResponse.getEntity().getContent();
			return AppUtils.readString(is, Charset.forName("utf-8"));
		} catch (IOException e) {
			verifyIOException(e);						
		}
		return null;
	}
	
	/**
	 * A 403 here is reported as a wrong current password; other failures go through
	 * verifyHttpStatus.
	 */
	public void userChangePassword(String authToken, String currentPassword, String newPassword) throws ModelException {
		try {
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
			nameValuePairs.add(new BasicNameValuePair("companyId", companyId));
			nameValuePairs.add(new BasicNameValuePair("authToken", authToken));
			nameValuePairs.add(new BasicNameValuePair("currentPassword", currentPassword));
			nameValuePairs.add(new BasicNameValuePair("newPassword", newPassword));
			HttpClient httpClient = new DefaultHttpClient(httpNoData);
			HttpPost httpPost = new HttpPost(URL_USER_CHANGE_PASSWORD);
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			HttpResponse httpResponse = httpClient.execute(httpPost);
			if (httpResponse.getStatusLine().getStatusCode() == 403)
				throw new ModelException(context.getString(R.string.error_invalid_current_password));
			verifyHttpStatus(httpResponse);						
		} catch (IOException e) {
			verifyIOException(e);						
		}
	}
	
	/**
	 * Posts new-account fields with optional gender and birthday and returns the body as a UTF-8
	 * string. A 401 response is reported as the username already existing.
	 */
	public String userCreateAccount(String email, String name, String password, Integer gender, Date birthday) 
			throws ModelException {
		try {
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
			nameValuePairs.add(new BasicNameValuePair("companyId", companyId));
			nameValuePairs.add(new BasicNameValuePair("email", email));
			nameValuePairs.add(new BasicNameValuePair("name", name));
			nameValuePairs.add(new BasicNameValuePair("password", password));				
			if (gender != null)
				nameValuePairs.add(new BasicNameValuePair("gender", gender.toString()));
			if (birthday != null)
				nameValuePairs.add(new BasicNameValuePair("birthday", birthday.toString()));
			HttpClient httpClient = new DefaultHttpClient(httpWithData);
			HttpPost httpPost = new HttpPost(URL_USER_AUTHENTICATE);
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse httpResponse = httpClient.execute(httpPost);
			// Checked before verifyHttpStatus, which would otherwise report 401 as a generic
			// unauthorized error.
			if (httpResponse.getStatusLine().getStatusCode() == 401)
				throw new ModelException(context.getString(R.string.error_username_existis));						
			verifyHttpStatus(httpResponse);
			InputStream is = httpResponse.getEntity().getContent();
			return AppUtils.readString(is, Charset.forName("utf-8"));
		} catch (IOException e) {
			verifyIOException(e);						
		}	
		return null;
	}
	
	/**
	 * Sends an external login access token, URL-encoded, and returns the response stream. Failure
	 * statuses are mapped only by verifyHttpStatus.
	 */
	public InputStream userFacebookLogin(String token) throws ModelException, IOException {		
		// Encoding happens outside the try, so an encoding error escapes as an IOException, which
		// the method declares.
		String url = URL_USER_FACEBOOK_LOGIN +
			"?companyId=" + companyId + 
			"&accessToken=" + URLEncoder.encode(token, "utf-8");
		try {
			HttpClient httpClient = new DefaultHttpClient(httpWithData);
			HttpGet httpGet = new HttpGet(url);
			HttpResponse httpResponse = httpClient.execute(httpGet);
			verifyHttpStatus(httpResponse);
			return httpResponse.getEntity().getContent();
		} catch (IOException e) {
			verifyIOException(e);						
		}
		return null;
	}
	
	/**
	 * Requests a user password reset. A 403 means the email is unknown; any other error status
	 * gets the generic mapping.
	 */
	public void userForgotPassword(String email) throws ModelException {
		try {
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("companyId", companyId));
			nameValuePairs.add(new BasicNameValuePair("email", email));			
			HttpClient httpClient = new DefaultHttpClient(httpNoData);
			HttpPost httpPost = new HttpPost(URL_USER_FORGOT_PASSWORD);
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse httpResponse = httpClient.execute(httpPost);
			if (httpResponse.getStatusLine().getStatusCode() == 403) 
				throw new ModelException(context.getString(R.string.error_user_not_found));
			verifyHttpStatus(httpResponse);						
		} catch (IOException e) {
			verifyIOException(e);						
		}
	}
	
	/**
	 * Encodes the token and delegates to get, which handles both status and network errors.
	 */
	public InputStream userGetAccount(String authToken) throws ModelException, IOException {
		String url = URL_USER_ACCOUNT + "?companyId=" + companyId + "&authToken=" +
			URLEncoder.encode(authToken, "UTF-8");
		return get(url);
	}	
	
	/**
	 * Same flow as userFacebookLogin, but against the Google Plus login endpoint.
	 */
	public InputStream userGooglePlusLogin(String token) throws ModelException, IOException {
		String url = URL_USER_GOOGLE_PLUS_LOGIN +
			"?companyId=" + companyId + 
			"&accessToken=" + URLEncoder.encode(token, "utf-8");
		try {
			HttpClient httpClient = new DefaultHttpClient(httpWithData);
			HttpGet httpGet = new HttpGet(url);
			HttpResponse httpResponse = httpClient.execute(httpGet);
			verifyHttpStatus(httpResponse);
			return httpResponse.getEntity().getContent();
		} catch (IOException e) {
			verifyIOException(e);						
		}
		return null;
	}		
	
	/**
	 * Posts user profile changes. The agent flag is always sent as "true" or "false", while phone,
	 * gender and birthday are added only when present.
	 */
	public void userUpdateAccount(String authToken, String name, String phone, Integer gender,
			Date birthday, boolean agent) throws ModelException {
		try {
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(7);
			nameValuePairs.add(new BasicNameValuePair("companyId", companyId));
			nameValuePairs.add(new BasicNameValuePair("authToken", authToken));
			nameValuePairs.add(new BasicNameValuePair("name", name));			
			// Boolean.toString gives the lowercase literals "true" and "false".
			nameValuePairs.add(new BasicNameValuePair("agent", Boolean.toString(agent)));
			if (!TextUtils.isEmpty(phone))
				nameValuePairs.add(new BasicNameValuePair("phone", phone));
			if (gender != null)
				nameValuePairs.add(new BasicNameValuePair("gender", gender.toString()));
			if (birthday != null)
				nameValuePairs.add(new BasicNameValuePair("birthday", birthday.toString()));
			HttpClient httpClient = new DefaultHttpClient(httpNoData);
			HttpPost httpPost = new HttpPost(URL_USER_ACCOUNT);
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse httpResponse = httpClient.execute(httpPost);
			verifyHttpStatus(httpResponse);
		} catch (IOException e) {
			verifyIOException(e);						
		}
	}	
	
	/**
	 * Shared GET path for most read endpoints: it executes with the read-timeout parameters,
	 * rejects error statuses, and returns the unread body stream.
	 */
	private InputStream get(String url) throws ModelException {
		try {
			// A new client per call shares only the static parameters, so nothing is pooled across
			// requests.
			HttpClient httpClient = new DefaultHttpClient(httpWithData);
			HttpGet httpGet = new HttpGet(url);
			HttpResponse httpResponse = httpClient.execute(httpGet);
			verifyHttpStatus(httpResponse);
			return httpResponse.getEntity().getContent();
		} catch (IOException e) {
			verifyIOException(e);						
		}
		return null;
	}
	
	/**
	 * Maps HTTP status to exceptions with localized text and logs the server's reason phrase. It
	 * returns normally for every code below 400, including 204 and 3xx.
	 */
	private void verifyHttpStatus(HttpResponse httpResponse) throws ModelException {
		StatusLine status = httpResponse.getStatusLine();
		switch (status.getStatusCode()) {
			case 400:
				Log.e("Moving Lib", status.getReasonPhrase());
				throw new ModelException(context.getString(R.string.error_bad_request));
			// 401 and 403 fall through together to the same unauthorized exception; callers
			// needing a more specific message test these codes before calling here.
			case 401:
			case 403:
				Log.e("Moving Lib", status.getReasonPhrase());
				throw new UnauthorizedException(context.getString(R.string.error_unauthorized));
			case 404:
				Log.e("Moving Lib", status.getReasonPhrase());
				throw new ModelException(context.getString(R.string.error_page_not_found));
			case 500:
				Log.e("Moving Lib", status.getReasonPhrase());
				throw new ModelException(context.getString(R.string.error_internal_server));
			// Catches the unlisted error codes: 409 or 422 get the bad-request message, while 502
			// or 503 get the internal-server message.
			default:
				if (status.getStatusCode() >= 400) {
					Log.e("Moving Lib", status.getReasonPhrase());
					throw new ModelException(context.getString(status.getStatusCode() >= 500
							? R.string.error_internal_server : R.string.error_bad_request));
				}
		}
	}
	
	/**
	 * Always throws, never returns, which is why callers follow it with an unreachable return.
	 */
	private void verifyIOException(IOException e) throws ModelException {
		// Both connect and read timeouts share one timeout message. The original exception is kept
		// as the cause.
		if (e instanceof SocketTimeoutException || e instanceof ConnectTimeoutException)
			throw new ModelException(context.getString(R.string.error_connect_timeout), e);
		// Other socket failures and DNS lookup failures are reported as a generic connection
		// problem.
		if (e instanceof SocketException || e instanceof UnknownHostException)
			throw new ModelException(context.getString(R.string.error_connection), e);		
		// Any other I/O error keeps its own message, which may be null if the exception had none.
		throw new ModelException(e.getMessage(), e);		
	}

}
