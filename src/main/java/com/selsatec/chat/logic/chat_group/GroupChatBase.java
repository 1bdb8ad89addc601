/*
 * Declares an empty abstract base with no members or behavior.
 */
package com.selsatec.chat.logic.chat_group;

public abstract class GroupChatBase
{
}
