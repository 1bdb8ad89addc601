package com.selsatec.chat.dto;

import java.io.Serializable;

/** The group command telling that a member may (or may no longer) speak. */
public class MemberSpeechableDto implements Serializable
{
}
