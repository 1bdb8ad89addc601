package com.selsatec.chat.logic.chat_root.model;

import java.io.Serializable;

public class LocationMeta implements Serializable
{
}
