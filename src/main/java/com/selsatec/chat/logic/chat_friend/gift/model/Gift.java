/*
 * Holds one gift: the ident that GiftsMeta and GiftInPackageMeta key their maps by, a name and an
 * int price.
 */
package com.selsatec.chat.logic.chat_friend.gift.model;

import java.io.Serializable;

public class Gift implements Serializable
{
	private String ident;
	private String name;
	private int price;

	public String getIdent()
	{
		return ident;
	}

	public String getName()
	{
		return name;
	}

	public int getPrice()
	{
		return price;
	}
}
