/*
 * Holds one picture path string, which Device nests as its feature.
 */
package com.evaserver.mall.shop.dto;

import java.io.Serializable;

/** A header picture of the shop, relative to the server address. */
public class Feature implements Serializable
{
	private String pic_path;

	public String getPic_path()
	{
		return pic_path;
	}

	public void setPic_path(String pic_path)
	{
		this.pic_path = pic_path;
	}
}
