/*
 * Stand-in for jYMSG (the Yahoo Messenger library, modified for Android),
 * which can't be had: the picture a user shows to friends.
 */
package ymsg.network;

public interface SessionPicture {
	byte[] getPicture();
	
	String getPictureFileName();
}
