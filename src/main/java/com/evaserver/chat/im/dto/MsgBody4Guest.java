/*
 * Adds no fields or methods to MsgBodyRoot.
 */
package com.evaserver.chat.im.dto;

public class MsgBody4Guest extends MsgBodyRoot
{
}
