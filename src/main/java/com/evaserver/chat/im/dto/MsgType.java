/*
 * Int codes for message kinds. 4 is not assigned, and the system and revoke kinds sit apart at 90
 * and 91.
 */
package com.evaserver.chat.im.dto;

public interface MsgType
{
	int TYPE_TEXT = 0;
	int TYPE_IMAGE = 1;
	int TYPE_VOICE = 2;
	int TYPE_GIFT_SEND = 3;
	int TYPE_FILE = 5;
	int TYPE_SHORTVIDEO = 6;
	int TYPE_CONTACT = 7;
	int TYPE_LOCATION = 8;
	int TYPE_VOIP_RECORD = 9;
	int TYPE_SYSTEM_INFO = 90;
	int TYPE_REVOKE = 91;
}
