/*
 * Three chat kinds, as the String codes that senders and panels compare.
 */
package constants;

/** The chat a send goes to, as the String the senders and panels pass around. */
public class ChatTypes
{
	public static final String FRIEND = "0";
	public static final String TEMP_CHAT = "1";
	public static final String GROUP_CHAT = "2";
}
