package com.selsatec.chat.dto;

import java.io.Serializable;

/** The group command telling that the group's shared settings changed. */
public class SharedPreferencesChangedDto implements Serializable
{
}
