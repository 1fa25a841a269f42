/*
 * Named bit flags for features. Each value is a distinct power of two from 1 to 2097152, so
 * several fit in one int with OR and are tested with AND. For example, TERRACE | GRILL = 129; (129
 * & GRILL) != 0 holds, while (129 & SAUNA) == 0.
 */
package br.com.cynorel.content.model;

public class Features {
	public static final int TERRACE = 1;
	public static final int GOURMET_TERRACE = 2;
	public static final int HOME_THEATER = 4;
	public static final int CLOSET = 8;

	public static final int OFFICE = 16;
	public static final int MAID_BATHROOM = 32;
	public static final int PRIVATE_DEPOSIT = 64;
	public static final int GRILL = 128;

	public static final int GOURMET_PLACE = 256;
	public static final int SWIMMING_POOL = 512;
	public static final int SOLARIUM = 1024;
	public static final int SAUNA = 2048;

	public static final int SPORT_COURT = 4096;
	public static final int SPORT_FIELD = 8192;
	public static final int FITNESS = 16384;
	public static final int SPA = 32768;

	public static final int ASSEMBLY_ROOM = 65536;
	public static final int GAME_ROOM = 131072;
	public static final int PLAYGROUND = 262144;
	public static final int BRINQUEDOTECA = 524288;

	public static final int HELIPAD = 1048576;
	public static final int LAKE = 2097152;
}
